/*
 * Shows the user's profile header and a menu of rows that each open another screen, and keeps the
 * header current while the view exists. onViewCreated fills the header once through
 * refreshUserInfo, wires each row to an Activity, and registers with the default EventBus. The two
 * onMessage handlers rerun refreshUserInfo when a UserInfoUpdateEvent or LoginEvent is posted, as
 * RegisterActivity does after signing up. onDestroyView unregisters, so events reach the fragment
 * only between those two calls, while onResume and onPause report page start and end to
 * MobclickAgent.
 */
package com.velnozo.dolphindict.controller.user

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.aakira.compoundicontextview.CompoundIconTextView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseFragment
import com.velnozo.dolphindict.controller.PayListActivity
import com.velnozo.dolphindict.controller.SettingsActivity
import com.velnozo.dolphindict.controller.dict.WordSearchedHistoryActivity
import com.velnozo.dolphindict.controller.learn.MyJoinedBookActivity
import com.velnozo.dolphindict.controller.learn.MyLearnedWordActivity
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.event.UserInfoUpdateEvent
import com.umeng.analytics.MobclickAgent

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This can run here because the fragment's view property is already set once onCreateView
        // has returned.
        refreshUserInfo()

        view.findViewById<CompoundIconTextView>(R.id.text_search_history)!!.setOnClickListener {
            val intent = Intent(context, WordSearchedHistoryActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<CompoundIconTextView>(R.id.text_learn_word)!!.setOnClickListener {
            startActivity(Intent(context, MyLearnedWordActivity::class.java))
        }

        view.findViewById<CompoundIconTextView>(R.id.text_joined_plan)!!.setOnClickListener {
            startActivity(Intent(context, MyJoinedBookActivity::class.java))
        }

        view.findViewById<CompoundIconTextView>(R.id.text_settings)!!.setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        view.findViewById<CompoundIconTextView>(R.id.text_share)!!.setOnClickListener {
            // activity!! requires the fragment to still be attached when the click arrives, or it
            // throws.
            SettingsActivity.shareMyself(activity!!)
            MobclickAgent.onEvent(context, "mine_share")
        }

        view.findViewById<CompoundIconTextView>(R.id.text_donate)!!.setOnClickListener {
            startActivity(Intent(context, PayListActivity::class.java))
            MobclickAgent.onEvent(context, "mine_donate")
        }

        // The target is chosen at click time from the login state: logged-in users go to profile
        // editing, others go to email login.
        view.findViewById<LinearLayout>(R.id.layout_user_info)!!.setOnClickListener {
            if (UserModule.isLoggedIn()) {
                startActivity(Intent(context, UpdateUserInfoActivity::class.java))
            } else {
                startActivity(Intent(context, EmailLoginActivity::class.java))
            }
        }

        // This registers after the views exist, so a delivered event can find them in
        // refreshUserInfo. It is paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this)

    }

    /**
     * Rebuilds the header from UserModule in one of two forms. When logged in, Glide loads the
     * avatar with the default icon as placeholder and no animation. When logged out, the default
     * icon and login prompts are shown. It uses view!!, so it must only run while the fragment has
     * a view.
     */
    fun refreshUserInfo() {
        if (UserModule.isLoggedIn()) {
            Glide.with(context)
                    .load(UserModule.getHeadIcon())
                    .dontAnimate()
                    .placeholder(R.drawable.ic_user_default)
                    .into(view!!.findViewById<CircleImageView>(R.id.image_user_icon))
            // A blank nickname, such as "" or "  ", shows the placeholder string instead.
            if (UserModule.getNickname().isBlank()) {
                view!!.findViewById<TextView>(R.id.text_nickname)!!.setText(getString(R.string.placeholder_nickname))
            } else {
                view!!.findViewById<TextView>(R.id.text_nickname)!!.setText(UserModule.getNickname())
            }
            view!!.findViewById<TextView>(R.id.text_greeting)!!.setText(getText(R.string.greeting))
        } else {
            view!!.findViewById<CircleImageView>(R.id.image_user_icon)!!.setImageResource(R.drawable.ic_user_default)
            view!!.findViewById<TextView>(R.id.text_nickname)!!.setText(resources.getText(R.string.mine_login))
            view!!.findViewById<TextView>(R.id.text_greeting)!!.setText(resources.getText(R.string.mine_login_tips))
        }
    }

    /**
     * MAIN delivers on the UI thread, so refreshUserInfo can touch views even if the event was
     * posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(userInfoUpdateEvent: UserInfoUpdateEvent) {
        refreshUserInfo()
    }

    /**
     * EventBus tells the two onMessage overloads apart by their event parameter type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(loginEvent: LoginEvent) {
        refreshUserInfo()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register in onViewCreated; without it a later event would call
        // refreshUserInfo with no view and fail at view!!.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The same page name must be passed to onPageStart here and onPageEnd in onPause.
        MobclickAgent.onPageStart("MineFragment");
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("MineFragment");
    }

}
