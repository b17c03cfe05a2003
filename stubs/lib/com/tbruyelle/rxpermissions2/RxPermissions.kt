// Stand-in for the RxPermissions library (not served by any registry): reports the grant state of
// runtime permissions and asks the system, through a headless fragment, for those missing.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class Permission(val name: String, val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)

class RxPermissions(private val activity: FragmentActivity) {

    /** One Permission for all the names: granted only when every one of them is. */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return Observable.just(Permission(permissions.joinToString(), true, false))
        val fragment = RxPermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "RxPermissions").commitNow()
        fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        return fragment.result
    }

    companion object {
        private const val REQUEST_CODE = 42
    }
}

class RxPermissionsFragment : Fragment() {
    val result: PublishSubject<Permission> = PublishSubject.create()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val rationale = !granted && permissions.any { shouldShowRequestPermissionRationale(it) }
        result.onNext(Permission(permissions.joinToString(), granted, rationale))
        result.onComplete()
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
