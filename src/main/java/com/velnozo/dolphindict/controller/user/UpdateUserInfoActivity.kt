/*
 * Lets the user edit their profile icon, nickname, sex and birthday, starting from the values
 * UserModule already holds. Tapping the icon asks for camera and phone-state permissions, opens a
 * single-item picker, and then sends the chosen image to UCrop for a square crop, whose output is
 * kept in croppedUri. Saving checks the nickname and locks the inputs. If a crop exists, it is
 * uploaded through AliOssHelper first, and the upload result becomes the icon passed to
 * saveUserInfo. Success posts UserInfoUpdateEvent and leaves the screen, while any failure resets
 * the button and unlocks the inputs.
 */
package com.velnozo.dolphindict.controller.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.bumptech.glide.Glide
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.controller.BaseActivity
import com.velnozo.dolphindict.event.UserInfoUpdateEvent
import com.velnozo.dolphindict.utils.AliOssHelper
import com.velnozo.dolphindict.utils.FileUtils
import com.velnozo.dolphindict.utils.T
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_update_user_info.*
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.URLEncoder

class UpdateUserInfoActivity : BaseActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Set only after a successful crop in onActivityResult. While it is null, saving sends a null
     * icon instead of uploading anything.
     */
    var croppedUri: Uri? = null
        private set

    /**
     * Lets onActivityResult tell the picker's result apart from UCrop.REQUEST_CROP.
     */
    private val REQUEST_CODE_CHOOSE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_user_info)
        showHomeButton()
        image_icon.setOnClickListener {
            // Show picker
            val rxPermissions = RxPermissions(this)
            rxPermissions
                    .requestEach(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
                    // one answer: the first refused permission, else the last granted (one picker)
                    .reduce { a, b -> if (a.granted) b else a }
                    .subscribe({
                        // A denial that can still show a rationale gets a prompt to grant the
                        // permission. A denial that cannot (typically "don't ask again") gets the
                        // failure message.
                        if (it.granted) {
                            openImagePicker()
                        } else if (it.shouldShowRequestPermissionRationale) {
                            T.showError(getString(R.string.permission_please_give_me))
                        } else {
                            T.showError(getString(R.string.permission_got_failed))
                        }
                    })

        }
        text_birthday.setOnClickListener {
            // Months are zero-based here, so this defaults to 1 Jan 1990 and limits choices to
            // 1950 through 2020. The picked date arrives in onDateSet.
            SpinnerDatePickerDialogBuilder()
                    .context(this)
                    .callback(this)
                    .defaultDate(1990, 0, 1)
                    .maxDate(2020, 0, 1)
                    .minDate(1950, 0, 1)
                    .build()
                    .show()
        }
        btn_save.setOnClickListener {
            val nickName = edit_nickname.text
            if (nickName.isBlank()) {
                T.showError(getText(R.string.update_user_info_nickname_empty_error))
                return@setOnClickListener
            }
            // The 50-character limit is checked on the raw text, before saveUserInfo URL-encodes
            // it.
            if (nickName.length > 50) {
                T.showError(getText(R.string.update_user_info_nickname_too_long_error))
                return@setOnClickListener
            }
            // Stored as 1 for boy and 0 otherwise, which matches loadUserInfo, where 0 selects
            // girl.
            val sex = if (radio_boy.isChecked) 1 else 0
            val birthday = text_birthday.text
            // Progress 50 marks the request as running. The error paths reset it to 0, and success
            // sets it to 100.
            btn_save.setProgress(50)
            setInputEnabled(false)
            if (croppedUri != null) {
                // The success callback's value is both shown in image_icon and sent as the icon.
                // On failure, the error is shown and the form is unlocked again.
                AliOssHelper.uploadImage(File(croppedUri!!.path), {
                    Glide.with(this@UpdateUserInfoActivity)
                            .load(it)
                            .placeholder(R.drawable.ic_user_default)
                            .into(image_icon)
                    saveUserInfo(it, nickName.toString(), sex, birthday.toString())
                }, {
                    btn_save.setProgress(0)
                    setInputEnabled(true)
                    T.showError(it)
                })
            } else {
                // With no new crop, a null icon is sent.
                saveUserInfo(null, nickName.toString(), sex, birthday.toString())
            }

        }
        loadUserInfo()
    }

    fun loadUserInfo() {
        Glide.with(this)
                .load(UserModule.getHeadIcon())
                .dontAnimate()
                .placeholder(R.drawable.ic_user_default)
                .into(image_icon)
        edit_nickname.setText(UserModule.getNickname())
        // Any sex value other than 0, not just 1, selects the boy button.
        if (UserModule.getSex() == 0) {
            radio_girl.isChecked = true
        } else {
            radio_boy.isChecked = true
        }
        text_birthday.text = UserModule.getBirthday()
    }

    /**
     * The RadioGroup and each of its buttons are toggled separately, because disabling a
     * RadioGroup does not disable its children.
     */
    fun setInputEnabled(enable: Boolean) {
        edit_nickname.isEnabled = enable
        image_icon.isEnabled = enable
        radio_group_sex.isEnabled = enable
        radio_boy.isEnabled = enable
        radio_girl.isEnabled = enable
        text_birthday.isEnabled = enable
    }

    fun saveUserInfo(icon: String?, nickname: String, sex: Int, birthday: String) {
        // The nickname is URL-encoded, so "a b" is sent as "a+b". The last two arguments are
        // always empty strings. The work runs on the io scheduler, and results come back on the
        // main thread so the views can be touched.
        UserModule.saveUserInfo(icon, URLEncoder.encode(nickname),
                sex, birthday, "", "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = {
                    btn_save.setProgress(0)
                    setInputEnabled(true)
                    T.showThrowableError(it)
                }, onNext = {
                    btn_save.setProgress(100)
                    EventBus.getDefault().post(UserInfoUpdateEvent())
                    onBackPressed()
                    T.showSuccess(getText(R.string.update_user_info_save_success))
                })
    }

    fun openImagePicker() {
        // maxSelectable(1) makes onActivityResult read only selected[0]. Captured photos go
        // through the given file-provider authority.
        Matisse.from(this)
                .choose(MimeType.allOf())
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(GlideEngine())
                .capture(true)
                .captureStrategy(CaptureStrategy(true, "com.velnozo.dolphindict.fileprovider"))
                .forResult(REQUEST_CODE_CHOOSE)
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The month is shifted back to one-based with no zero padding, so (1990, 0, 1) becomes
        // "1990-1-1".
        text_birthday.text = "$year-${monthOfYear + 1}-$dayOfMonth"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any previous crop file is deleted first. The pick is then cropped to 1:1 at no more than
        // 400x400 pixels, and the crop result returns with UCrop.REQUEST_CROP.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            val selected = Matisse.obtainResult(data)
            val file = FileUtils.getCropFile(this)
            if (file.exists()) {
                file.delete()
            }
            // Crop the picked image to a square before using it as the icon
            UCrop.of(selected[0], Uri.fromFile(file))
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(400, 400)
                    .start(this)

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
            // This only previews and stores the crop; nothing is uploaded until save is pressed.
            croppedUri = UCrop.getOutput(data)
            Glide.with(this).load(croppedUri).into(image_icon)
            T.showSuccess("Crop success")
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            val cropError = UCrop.getError(data)
            cropError?.printStackTrace()
            T.showError(cropError?.message)
        }

    }
}
