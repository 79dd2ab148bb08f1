/*
 * Shows the available color themes in a list and lets the user switch between them. Each row takes
 * its theme from ThemeHelper's themes list and paints primary and accent swatches from the
 * helper's color strings. The row whose name matches the currently picked theme is marked as
 * checked. Tapping a row stores the pick through ThemeHelper, pushes the new colors to Aesthetic
 * with applyTheme, and rebinds the whole list so the check mark moves.
 */
package com.velnozo.dolphindict.controller

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.aesthetic.Aesthetic
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.helper.ThemeHelper
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.view.DividerHelper
import kotlinx.android.synthetic.main.activity_theme_pick.*
import kotlinx.android.synthetic.main.item_theme_pick.view.*

class ThemePickActivity : BaseActivity() {
    companion object{
        /**
         * Parses the theme's primary, dark and accent color strings with Color.parseColor, which
         * throws IllegalArgumentException on a string it cannot read. Both inverse text colors are
         * set to the platform's light background color.
         */
        fun applyTheme(theme: String){
            val themeHelper = ThemeHelper()
            Aesthetic.get()
                    // Initial primary colors
                    .colorPrimary(Color.parseColor(themeHelper.getPrimaryColor(theme)))
                    .colorPrimaryDark(Color.parseColor(themeHelper.getPrimaryDarkColor(theme)))
                    // Initial accent color
                    .colorAccent(Color.parseColor(themeHelper.getAccentColor(theme)))
                    // ColorRes for light content
                    .textColorPrimaryInverseRes(android.R.color.background_light)
                    .textColorSecondaryInverseRes(android.R.color.background_light)
                    .apply()
        }
    }

    val themeHelper = ThemeHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_pick)

        setSupportActionBar(toolbar)
        showHomeButton()
        supportActionBar?.apply {
            title = getString(R.string.activity_pick_theme)
        }

        val manager = LinearLayoutManager(this)
        recycler.layoutManager = manager
        recycler.adapter = MyAdapter()

        DividerHelper.addDivider(recycler)
    }

    inner class MyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        /**
         * The list is captured when the adapter is built, and row positions index into it.
         */
        private val themeNames = themeHelper.themes

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
           bind(holder as DefaultViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }

        fun bind(holder: DefaultViewHolder, position: Int){
            val theme = themeNames[position]
            // Read on every bind, so each row reflects a pick stored since the last refresh.
            val currentTheme = themeHelper.getPickedTheme()
            holder.itemView.view_primary.setBackgroundColor(Color.parseColor(themeHelper.getPrimaryColor(theme)))
            holder.itemView.view_accent.setBackgroundColor(Color.parseColor(themeHelper.getAccentColor(theme)))
            val themeName = themeHelper.getThemeName(theme)
            holder.itemView.text_title.text = themeName

            // Compared by display name rather than by theme key, so themes that share a name would
            // all show as checked.
            if (themeName == themeHelper.getThemeName(currentTheme)){
                holder.itemView.text_title.
                        setTextColor(this@ThemePickActivity.resources.getColor(android.R.color.holo_blue_light))
                holder.itemView.image_checked.visibility = View.VISIBLE
            }else {
                holder.itemView.text_title.
                        setTextColor(this@ThemePickActivity.resources.getColor(R.color.color_text_light))
                holder.itemView.image_checked.visibility = View.GONE
            }

            holder.itemView.setOnClickListener {
                themeHelper.setPickedTheme(theme)
                applyTheme(theme)
                // A full refresh is used because both the previously checked row and the newly
                // checked row must be redrawn.
                notifyDataSetChanged()
            }
        }

        fun createHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder{
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_theme_pick, parent, false)
            return DefaultViewHolder(view)
        }

        override fun getItemCount() : Int {
            return themeNames.size
        }

    }

}
