/*
 * Runs one speech-to-text session in a panel-sized screen and returns the recognized text to the
 * caller as an activity result. Callers launch it with start and match the result using
 * getRequestCode. onStart asks for the microphone permission, then builds, configures and starts a
 * fresh recognizer. The recognizer's callbacks drive the record view's animation, and each partial
 * result is parsed into words and stored under its sequence number in results. When the result
 * flagged as last arrives, the stored pieces are joined in order and returned; if the joined text
 * is empty, the screen is cancelled instead.
 */
package com.velnozo.dolphindict.controller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.ViewGroup
import com.velnozo.dolphindict.Constants
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.utils.T
import com.velnozo.ln.Ln
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_speech_recognizer.*
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class SpeechRecognizerActivity : BaseActivity(), InitListener, RecognizerListener {
    companion object {
        /**
         * Callers compare this code with the one passed to onActivityResult to pick out this
         * screen's result.
         */
        private val REQUEST_CODE = 9999
        fun getRequestCode(): Int{
            return REQUEST_CODE
        }
        fun start(activity: Activity) {
            val intent = Intent(activity, SpeechRecognizerActivity::class.java)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Started for a result, so the caller receives either RESULT_OK with a one-element
            // EXTRA_RESULTS list or RESULT_CANCELED.
            activity.startActivityForResult(intent, getRequestCode());
        }
    }

    private var recognizer: SpeechRecognizer? = null
    private var maxVolume: Int = 0
    /**
     * Maps each result's "sn" value to its text. Insertion order is kept, so joining the values
     * gives the pieces in arrival order, and a repeated sn overwrites its text without moving it.
     */
    private val results: LinkedHashMap<String, String> = LinkedHashMap()
    /** Set by the last result, which the service delivers after the end of speech. */
    private var lastResult = false


    override fun onVolumeChanged(volume: Int, ba: ByteArray?) {
        recordView.onRmsChanged(volume.toFloat())
    }

    override fun onResult(recognizerResult: RecognizerResult, isLast: Boolean){
        // The result is stored before lastResult is set, and lastResult is set before
        // onEndOfSpeech runs. That call therefore sees the final flag and includes this last
        // piece.
        accumulateResult(recognizerResult)
        lastResult = isLast
        if (isLast) onEndOfSpeech()
    }

    override fun onBeginOfSpeech() {
        recordView.onReadyForSpeech(null);
        recordView.onBeginningOfSpeech();
    }

    override fun onEndOfSpeech() {
        recordView.onEndOfSpeech();
        // The text is complete only once the last result is in; that result finishes the screen.
        if (!lastResult) return
        val s = accumulateResult(null)
        if (s.isNotEmpty()){
            val intent = Intent()
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(s))
            setResult(Activity.RESULT_OK, intent)
        }else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onError(speechError: SpeechError) {
        recordView.onError(0)
        speechError.apply {
            // Only this error code closes the screen as cancelled; any other error leaves the
            // screen open.
            if (this.errorCode == 10118) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onEvent(i: Int, i1: Int, i2: Int, bundle: Bundle?) {

    }

    override fun onInit(code: Int) {
    }

    fun setRecognizer(recognizer: SpeechRecognizer?) {
        this.recognizer = recognizer
    }

    fun getRecognizer(): SpeechRecognizer? {
        return recognizer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speech_recognizer)
        // Fills the width but takes only the height of its content, so the screen sits as a panel
        // over the caller.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        recordView.play()
        recordView.setColors(intArrayOf(resources.getColor(R.color.color_recognizer_0), resources.getColor(R.color.color_recognizer_1), resources.getColor(R.color.color_recognizer_2), resources.getColor(R.color.color_recognizer_3), resources.getColor(R.color.color_recognizer_4)))
    }

    fun setupRecognizer(recognizer: SpeechRecognizer) {
        recognizer.setParameter(SpeechConstant.PARAMS, null)
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        // 设置听写引擎
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        // 设置返回结果格式
        recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json")

        recognizer.setParameter(SpeechConstant.LANGUAGE, "en_us")
        recognizer.setParameter(SpeechConstant.ACCENT, null)

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter(SpeechConstant.VAD_BOS, "4000")

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter(SpeechConstant.VAD_EOS, "1000")

        /**
         * 关闭标点
         */
        recognizer.setParameter(SpeechConstant.ASR_PTT, "0")


        // 设置音频保存格式和路径
        recognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Constants.getAudioPath(this) + "iat.wav")
    }

    override fun onStart() {
        super.onStart()
        // Cleared so that text from an earlier session, for example before the screen went to the
        // background, is not joined into the new result.
        results.clear()
        RxPermissions(this)
                .requestEach(Manifest.permission.RECORD_AUDIO)
                .subscribe(Consumer<Permission> {
                    if (it.granted) {
                        // Any earlier recognizer is released before a new one is created, so only
                        // one is held at a time.
                        getRecognizer()?.destroy()
                        setRecognizer(SpeechRecognizer.createRecognizer(this, this))
                        setupRecognizer(getRecognizer()!!)
                        // startListening returns 0 on success. Any other value, or a null
                        // recognizer, means the session could not start, so a toast is shown and
                        // the screen closes.
                        if (getRecognizer()?.startListening(this) != 0){
                            T.showNormal(getText(R.string.init_xunfei_failed)) // 初始化失败
                            finish()
                        }
                    } else if (it.shouldShowRequestPermissionRationale) {
                        T.showNormal(getString(R.string.permission_please_give_me))  // 请给予录音权限
                        this@SpeechRecognizerActivity.onBackPressed()
                    } else {
                        T.showNormal(getString(R.string.permission_got_failed)) // 权限被禁止
                        this@SpeechRecognizerActivity.onBackPressed()
                    }
                })
    }

    /**
     * With a result, parses its words and stores them under its "sn"; with null, it only rebuilds
     * the text. Either way it returns every stored piece concatenated, e.g. {"1":"hello","2":"
     * world"} gives "hello world".
     */
    private fun accumulateResult(recognizerResult: RecognizerResult?): String {
        recognizerResult?.apply {
            val text = parseWords(this.resultString)
            val sn = try {
                JSONObject(this.resultString).optString("sn")
            }catch (e: JSONException){
                e.printStackTrace()
                null
            }!!
            results[sn] = text
        }


        var sb = StringBuffer()
        results.keys.forEach {
            sb.append(results[it])
        }
        Ln.d("SpeechRecognizeResult:"+sb.toString())
        return sb.toString()
    }


    /**
     * Takes the first candidate "w" of each entry in the "ws" array and concatenates them. On any
     * parse failure it returns what was appended before the failure, which is empty if "ws" is
     * missing.
     */
    fun parseWords(json: String): String {
        var sb = StringBuffer()
        try {
            val tokener = JSONTokener(json)
            val joResult = JSONObject(tokener)
            val words = joResult.getJSONArray("ws")

            for (i in 0 until words.length()) {
                val obj: JSONObject = words.getJSONObject(i)
                val cw = obj.getJSONArray("cw").getJSONObject(0)
                sb.append(cw.getString("w"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    override fun onStop() {
        super.onStop()
        // Stops capture when the screen leaves the foreground; onStart creates a new recognizer
        // when it returns.
        recognizer?.stopListening()
    }

    override fun onDestroy() {
        super.onDestroy()
        recordView.stop();
        recognizer?.destroy()
    }
}
