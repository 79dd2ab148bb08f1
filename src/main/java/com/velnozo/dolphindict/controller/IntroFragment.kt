/*
 * One intro page. The factory stores title, description, image resource and background colour in
 * arguments, and onViewCreated reads them back into the layout's views.
 */
package com.velnozo.dolphindict.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import kotlinx.android.synthetic.main.fragment_m_intro.*

class IntroFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_m_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments the layout keeps its own defaults.
        val args = arguments ?: return
        val title = args.getString("title")
        val desc = args.getString("desc")
        val image = args.getInt("image")
        // getInt returns 0 for a missing key, and colour 0 is fully transparent.
        val bgColor = args.getInt("bgColor")
        text_title.text = title
        text_desc.text = desc
        image_cover.setImageResource(image)
        root.setBackgroundColor(bgColor)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(
                title: String,
                desc: String,
                image: Int,
                bgColor: Int
        ) = IntroFragment().apply {
            // These keys must match the ones read in onViewCreated, or those reads get null or 0.
            arguments = Bundle().apply {
                putString("title", title)
                putString("desc", desc)
                putInt("image", image)
                putInt("bgColor", bgColor)
            }
        }
    }
}
