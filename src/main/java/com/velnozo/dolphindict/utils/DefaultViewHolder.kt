/*
 * Plain RecyclerView view holder that only wraps the given item view.
 */
package com.velnozo.dolphindict.utils

import android.support.v7.widget.RecyclerView
import android.view.View

class DefaultViewHolder(view: View) : RecyclerView.ViewHolder(view)
