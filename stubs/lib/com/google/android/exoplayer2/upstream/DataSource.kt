// Stand-in for ExoPlayer 2: data source factories.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

class DefaultDataSourceFactory(context: Context, val userAgent: String) : DataSource.Factory
