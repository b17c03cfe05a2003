package com.jalvafen.taptube.utils

import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Work runs on the io scheduler; results arrive on the main thread.
 */
object RxUtils {
    fun <T> applySingleAsync() = SingleTransformer<T, T> {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun <T> applyObservableAsync() = ObservableTransformer<T, T> {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
