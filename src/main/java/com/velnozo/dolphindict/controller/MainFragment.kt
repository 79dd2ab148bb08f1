/*
 * Builds the home screen: a card with today's stats, a horizontal list of joined word books, a
 * chart of cumulative learning and a card that steps through saved words. Each section has its own
 * loader that subscribes to a module observable and writes into synthetic view references. The
 * loaders check those views for null first, because results and bus events can arrive after the
 * view is destroyed. onResume, pull-to-refresh and the login event all rerun the same four
 * loaders, while a joined-state event reruns only the book list. The saved-word cursor and the
 * last tip time persist in the default Paper book, and todayInfo passes from the stats loader to
 * the tip banner.
 */
package com.velnozo.dolphindict.controller

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.siyamed.shapeimageview.CircularImageView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.LearnModule
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.TrainNewBook
import com.velnozo.dolphindict.business.objs.common.TrainTodayInfo
import com.velnozo.dolphindict.business.objs.dict.Dict
import com.velnozo.dolphindict.controller.dict.WordBDetailActivity
import com.velnozo.dolphindict.controller.learn.LearningActivity
import com.velnozo.dolphindict.controller.learn.PlanListActivity
import com.velnozo.dolphindict.event.JoinedStateChanged
import com.velnozo.dolphindict.event.LoginEvent
import com.velnozo.dolphindict.helper.ExoPlayerHelper
import com.velnozo.dolphindict.helper.ShowcaseHelper
import com.velnozo.dolphindict.obj.Item
import com.velnozo.dolphindict.utils.DateUtils
import com.velnozo.dolphindict.utils.DefaultViewHolder
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.dolphindict.utils.ScreenUtils
import com.velnozo.dolphindict.utils.T
import com.velnozo.dolphindict.utils.TimeUtils
import com.velnozo.ln.Ln
import com.irozon.sneaker.Sneaker
import com.umeng.analytics.MobclickAgent

import io.paperdb.Paper
import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.fragment_main_new.*

import me.grantland.widget.AutofitTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the state that the loaders share and that outlives any single view: the Handler for
 * delayed view work, the stats snapshot, the word-card animator and the word cursor. The fragment
 * stays registered on the bus from onCreate to onDestroy, so this state must survive view
 * recreation.
 */
class MainFragment : BaseFragment() {

    /**
     * Last successful stats result. Only bindTodayInfo sets it, and showLearnTips does nothing
     * while it is null.
     */
    private var todayInfo: TrainTodayInfo? = null
    /**
     * Main-thread handler for the delayed word bind and the refresh spinner reset. onDestroyView
     * clears every pending callback on it.
     */
    val handler = Handler()
    /**
     * The running fade for the word card is kept so that a new word cancels the old fade before
     * starting its own. onDestroy also cancels it.
     */
    private var todayAnimator: ValueAnimator? = null
    val book = Paper.book(PaperBookNameProvider.getDefaultBookName());
    /**
     * The player is created on first use, which happens only when a pronunciation row is tapped.
     * context!! throws if that happens while the fragment is detached.
     */
    val exoPlayer by lazy { ExoPlayerHelper(context!!) }

    val wordIndexKey = "main_word_show_index"
    /**
     * The cursor into the saved words is restored from storage at construction, with 0 as the
     * default. It is written back after each successful word load.
     */
    var wordIndex: Int? = book.read(wordIndexKey, 0)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here rather than when the view appears lets bus events reach the fragment
        // for its whole lifetime, even while it has no view. onDestroy unregisters.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter instance is created once and reused. initJoinedBook only replaces its
        // contents.
        recycler_joined_train.layoutManager = LinearLayoutManager(context,  LinearLayoutManager.HORIZONTAL, false)
        recycler_joined_train.adapter = MyJoinedTrainAdapter()
        recycler_joined_train.addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dimen_8dp)))



        // 今日学习信息卡片
        if (wordIndex!! > 0) wordIndex =wordIndex!!-1
        // Tapping the stats card forces the tip banner past its four-hour limit. The step above
        // moves the cursor back one because every load advances it: a stored 3 becomes 2, then
        // onResume reloads the word at 2 and leaves the cursor at 3 again.
        card_learn_today.setOnClickListener {
            showLearnTips(true)
        }
        // This path passes toastIfLast as true, so reaching the end of the saved words shows a
        // toast.
        text_learn_review_next.setOnClickListener {
            onNextWordClick()
        }
        // The placeholder and spinner stay visible until the first result from initJoinedBook
        // hides or replaces them.
        card_joined_place_holder.visibility = View.VISIBLE
        progress_joined_loading.visibility = View.VISIBLE
        // The spinner clears after a fixed second, not when the reloads finish, since none of them
        // report back here. Passing false to onNextWordClick avoids the end-of-list toast, but the
        // call still advances the cursor one word.
        swipe_refresh.setOnRefreshListener {
            handler.postDelayed({
                swipe_refresh.isRefreshing = false
            }, 1000)
            initTodayInfo()
            initJoinedBook()
            refreshChart()
            onNextWordClick(false)
        }
    }

    /**
     * Every return to the screen reloads all four sections, so the word card moves on by one saved
     * word each time.
     */
    override fun onResume() {
        super.onResume()
        // 今日学习信息卡片
        initTodayInfo()
        // 正在学习的单词本
        initJoinedBook()
        // 曲线图
        refreshChart()
        // 最近学习的单词
        onNextWordClick(false)
        // Page timing starts here and ends in onPause, which keeps the two calls paired.
        MobclickAgent.onPageStart("MainFragment")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("MainFragment")
    }

    /**
     * 读取下一个学过的单词
     */
    private fun onNextWordClick(toastIfLast: Boolean = true) {
        // Passes the current cursor and 1 to getSavedWord, then flattens the returned list. It
        // fetches full dictionary data for each entry with fetchBWord and gathers the results back
        // into one list, of which only the first is shown. A non-empty result advances the cursor
        // by one, while an empty one resets it to 0 so the next call starts over. For example,
        // cursor 5 with no word returned shows the toast (when allowed) and stores 0.
        DictModule.getWords()
                .getSavedWord(wordIndex!!, 1)
                .flatMap { Observable.fromIterable(it) }
                .flatMap { w -> DictModule.getWords().fetchBWord(w)  }
                .toList()
                .subscribe({ list ->
                    if (layout_learn_history_2 == null) return@subscribe
                    // An empty result at cursor 0 means there are no saved words at all, so the
                    // no-data layout replaces the card.
                    if (list == null || list.isEmpty()) {
                        if (wordIndex == 0) {
                            layout_learn_history_2.visibility = View.INVISIBLE
                            layout_learn_history_2_no_data.visibility = View.VISIBLE
                        } else if (toastIfLast) {
                            T.showNormal("已经是最后一个了")
                        }
                    } else {
                        showWord(list.first())
                        layout_learn_history_2.visibility = View.VISIBLE
                        layout_learn_history_2_no_data.visibility = View.GONE
                    }
                    if (list != null && !list.isEmpty()) {
                        wordIndex = wordIndex!! + 1
                    } else {
                        wordIndex = 0
                    }
                    // The cursor is written after both branches, so the value restored later
                    // matches the last load.
                    book.write(wordIndexKey, wordIndex)
                }, {
                    // On failure the cursor resets to 0 in memory only. It is not written, so the
                    // stored value stays as it was. The views are reached with ?. because this can
                    // run after the view is gone.
                    it.printStackTrace()
                    wordIndex = 0
                    layout_learn_history_2?.visibility = View.INVISIBLE
                    layout_learn_history_2_no_data?.visibility = View.VISIBLE
                })
    }

    /**
     * Each emitted result is bound first. On completion the tip banner runs and can read the
     * todayInfo just stored. An error shows a message and skips the banner.
     */
    private fun initTodayInfo() {
        LearnModule.getTodayTrainInfo()
                .subscribe({
                    bindTodayInfo(it)
                }, {
                    it.printStackTrace()
                    T.showThrowableError(it)
                }, {
                    showLearnTips()
                })
    }

    /**
     * Shows at most one automatic tip per four hours, that is 1000 * 60 * 60 * 4 = 14,400,000 ms
     * since the stored time; forceShow skips only that check. The tip is picked by the new plus
     * old words learned today against a target of 100. For example, 45 words falls in the under-50
     * branch, and 30 words takes the second branch with 100 - 30 = 70 left.
     */
    fun showLearnTips(forceShow: Boolean = false) {
        val lastShowTime = book.read("last_tips_show_time", 0L)
        if (!forceShow) {
            val now = System.currentTimeMillis()
            if (now - lastShowTime < 1000 * 60 * 60 * 4) return
        }

        // Returning here leaves the stored time unchanged, so the next automatic attempt is not
        // delayed.
        if (todayInfo == null) return

        val num = todayInfo!!.learnedNewWord + todayInfo!!.learnedOldWord
        val time = todayInfo!!.learnedTimeLong
        val tip = when {
            num < 20 -> arrayOf("Hello", "今日目标100个词，加油哦！！")
            num < 40 -> arrayOf("Hello", "还有${100 - todayInfo!!.learnedNewWord - todayInfo!!.learnedOldWord}个词需要学习，继续努力！")
            num < 50 -> arrayOf("Great", "今日任务已经完成快一半啦")
            num < 80 -> arrayOf("Great", "今日任务已经完成三分之二啦")
            num < 100 -> arrayOf("加油", "胜利还有一步之遥")
            else -> arrayOf("恭喜", "您已经完成今天100词的任务啦")
        }
        // The time is stored before the banner is built, so the four-hour limit applies even if
        // showing fails below.
        book.write("last_tips_show_time", System.currentTimeMillis())

        val screenWidth = ScreenUtils.getScreenWidth(context!!)
        val heightDp = ScreenUtils.toDp(screenWidth)
        // activity!! and context!! throw if this runs while the fragment is detached.
        Sneaker.with(activity!!)
                .setTitle(tip[0], R.color.white)
                .setMessage(tip[1], R.color.white)
                .setDuration(4000)
                .autoHide(true)
                .setHeight(heightDp)
                .setIcon(R.drawable.ic_tag_faces_black_24dp, R.color.white, false)
                .sneak(R.color.colorAccent)
    }

    /**
     * 绑定统计信息
     * - wordNum 今日学习单词数量
     * - rightRate 今日测试正确率
     * - timeLong 今日时长
     */
    private fun bindTodayInfo(today: Result<TrainTodayInfo>) {
        // The correct rate is correctWord divided by all words learned today, with a guard for
        // zero. For example, 24 correct of 30 gives 0.8, shown as 80 with the very-satisfied face.
        // Below 60 gets the dissatisfied face, and 60 to 79 the satisfied one.
        Ln.d("BindTodayInfo:---:" + today.toString())
        // A failed result keeps the previous todayInfo and leaves the old numbers on screen.
        if (!today.isOk) {
            T.showError(today.msg)
            return
        }

        // The snapshot is stored only when the view exists, so a result that arrives after the
        // view is gone is dropped entirely.
        if (text_train_word_num == null) return
        this@MainFragment.todayInfo = today.data
        val number = today.data.learnedNewWord + today.data.learnedOldWord
        val rate = if (number == 0)
            0f
        else
            today.data.correctWord.toFloat() / number.toFloat()
        text_train_word_num.text = number.toString()
        // The percentage is truncated, not rounded: 0.799 shows as 79.
        text_train_right_rate.text = (rate * 100).toInt().toString()
        val ratePercent = (rate * 100).toInt()
        if (ratePercent < 60){
            image_train_right_rate.setImageResource(R.drawable.ic_sentiment_dissatisfied_black_24dp)
        } else if (ratePercent < 80) {
            image_train_right_rate.setImageResource(R.drawable.ic_sentiment_satisfied_black_24dp)
        } else {
            image_train_right_rate.setImageResource(R.drawable.ic_sentiment_very_satisfied_black_24dp)
        }
        text_train_time_long.text = TimeUtils.formatMinutes(today.data.learnedTimeLong)
    }


    /**
     * 显示一个学过的 word
     */
    private fun showWord(dict: Dict): Boolean {
        // Returns false and changes nothing when the view is gone. The word text animates at once.
        // The pronunciation and explanation blocks fade from their current alpha to 0 and back to
        // 1 over 300 ms.
        if (scale_text_view == null) return false
        scale_text_view.animateText(dict.wd)
        todayAnimator?.cancel()
        // With three keyframes and a symmetric interpolator, alpha reaches 0 at 150 ms, which is
        // the delay used below. So bindData swaps the contents while they are invisible.
        todayAnimator = ValueAnimator.ofFloat(
                layout_pronunciations.alpha,
                0f,
                1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Float
                // This check runs on every frame because the animator can still be running after
                // the view is destroyed.
                if (layout_pronunciations == null) return@addUpdateListener
                layout_pronunciations.alpha = value
                layout_short_explain.alpha = value
            }
            duration = 300
        }
        todayAnimator?.start()

        // Posted through handler so that onDestroyView can drop it, since bindData does not check
        // for a missing view.
        handler.postDelayed({
            bindData(dict)
        }, 150)
        return true
    }

    /**
     * Rebinds the card for one word. Tapping the card opens the detail search for dict.wd. The
     * pronunciation rows are rebuilt from dict.po and the short explanation rows from dict.st.
     */
    private fun bindData(dict: Dict): Boolean {
        layout_learn_history_2.setOnClickListener {
            WordBDetailActivity.startSearch(context!!, dict.wd)
        }

        // 设置发音
        layout_pronunciations.removeAllViews()
        if (dict.po == null || dict.po.isEmpty()) {
            layout_pronunciations.visibility = View.GONE
        } else {
            layout_pronunciations.visibility = View.VISIBLE
        }
        if (dict.po == null || dict.po.isEmpty()) {
            layout_pronunciations.visibility = View.GONE
        } else {
            layout_pronunciations.visibility = View.VISIBLE
            // Adds one row per pronunciation. Only the two recognised region labels get a flag,
            // and any other label hides the icon.
            dict.po.forEach {
                val itemPron = LayoutInflater.from(context).inflate(R.layout.item_pronunciation, layout_pronunciations, false)
                val icon = when (it.la) {
                    "美" -> R.drawable.flag_us
                    "英" -> R.drawable.flag_uk
                    else -> -1
                }
                if (icon < 0) {
                    itemPron.findViewById<CircularImageView>(R.id.image_icon).visibility = View.GONE
                } else {
                    itemPron.findViewById<CircularImageView>(R.id.image_icon).visibility = View.VISIBLE
                    itemPron.findViewById<CircularImageView>(R.id.image_icon).setImageResource(icon)
                }
                itemPron.findViewById<TextView>(R.id.text_text).text = it.po
                // Tapping a row plays that pronunciation's audio from it.au, which is the first
                // use of the lazy player.
                itemPron.setOnClickListener { _ ->
                    exoPlayer.prepare(it.au, true,false)
                }
                layout_pronunciations.addView(itemPron)
            }
        }

        // 简单释义
        if (dict.st == null || dict.st.isEmpty()) {
            // With no short explanations the block is only hidden. The previous word's rows stay
            // inside it until the next non-empty word clears them.
            layout_short_explain.visibility = View.GONE
        } else {
            layout_short_explain.visibility = View.VISIBLE
            layout_short_explain.removeAllViews()
            dict.st.forEach {
                var item = LayoutInflater.from(context).inflate(R.layout.item_b_short_translate_for_main, layout_short_explain, false)
                item.findViewById<TextView>(R.id.text_short_part_of_speech).text = it.ps
                item.findViewById<TextView>(R.id.text_short_explain).text = it.tr
                layout_short_explain.addView(item)
            }
        }
        return true
    }


    private fun refreshChart() {
        initChart()
    }

    /**
     * 学习图表
     */
    private fun initChart() {
        // Builds two cumulative series over the window from getRecentInfos: all words (new plus
        // old) and new words only. Point 0 is the baseline holding everything before the window,
        // so each line starts at the historical total. For example, a baseline of 50 new and 10
        // old, then a day with 5 new and 3 old, gives totals 60, 68 and new counts 50, 55.
        LearnModule.getAllDateInfo()
                .subscribe({
                    // A failed result leaves the chart as it was and shows no message.
                    if (it.isOk) {
                        if (learn_chart == null) return@subscribe
                        val list = ArrayList<Entry>()
                        val list2 = ArrayList<Entry>()
                        val recentInfos = getRecentInfos(it.data)
                        var i = 0
                        var sumNew = 0
                        var sum = 0
                        for (r in recentInfos) {
                            val f = i.toFloat()
                            sumNew += r.learnedNewWord
                            sum += r.learnedNewWord + r.learnedOldWord
                            val entry = Entry(f, sum.toFloat())
                            val entry2 = Entry(f, sumNew.toFloat())
                            entry.data = r.createDate
                            entry2.data = r.createDate
                            list.add(entry)
                            list2.add(entry2)
                            i++
                        }

                        val set = LineDataSet(list, resources.getString(R.string.chart_label_all))
                        set.color = resources.getColor(R.color.colorPrimary)
                        set.setDrawValues(true)
                        set.axisDependency = YAxis.AxisDependency.LEFT
                        set.setDrawCircles(false)
                        set.setDrawFilled(false)

                        set.fillColor = resources.getColor(R.color.colorPrimary)
                        set.fillAlpha = 102
                        set.mode = LineDataSet.Mode.LINEAR
                        val set2 = LineDataSet(list2, resources.getString(R.string.chart_label_new))
                        set2.color = resources.getColor(R.color.colorAccent)
                        set2.setDrawValues(true)
                        set2.axisDependency = YAxis.AxisDependency.LEFT
                        set2.setDrawCircles(false)
                        set2.setDrawFilled(false)
                        set2.fillColor = resources.getColor(R.color.colorAccent)
                        set2.fillAlpha = 51
                        set2.mode = LineDataSet.Mode.LINEAR

                        val data = LineData(set, set2)
                        // This turns per-point values off for both sets, overriding the per-set
                        // settings above.
                        data.setDrawValues(false)

                        learn_chart.setScaleEnabled(false)
                        learn_chart.data = data
                        val description = Description()
                        description.text = ""
                        learn_chart.description = description
                        val xAxis = learn_chart.xAxis
                        // With fewer than 7 points every point gets a forced label; otherwise the
                        // chart chooses the count. Granularity 1 keeps the labels on whole
                        // indexes.
                        if (list.size < 7)
                            xAxis.setLabelCount(list.size, true)
                        xAxis.position = XAxis.XAxisPosition.BOTTOM
                        xAxis.setTextSize(10f)
                        xAxis.setTextColor(resources.getColor(R.color.color_text_light))
                        xAxis.granularity = 1f
                        xAxis.setDrawGridLines(true)
                        xAxis.setDrawAxisLine(false)
                        // Maps an x index back to the date of the record at that index in
                        // recentInfos. Index 0 is the baseline record, and an index beyond the
                        // list gets an empty label.
                        xAxis.setValueFormatter { value, _ ->
                            val index = value.toInt()
                            if (index < recentInfos.size) DateUtils.formatShortDate(recentInfos[index].createDate) else ""
                        }

                        val leftAxis = learn_chart.axisLeft
                        leftAxis.setDrawLabels(true)
                        leftAxis.setDrawGridLines(true)
                        leftAxis.setDrawAxisLine(false)
                        leftAxis.setDrawZeroLine(true)
                        leftAxis.textColor = resources.getColor(R.color.color_text_light)
                        leftAxis.textSize = 10f
                        // Leaves 20% extra room above the data range and 10% below it.
                        leftAxis.spaceTop = 0.2f
                        leftAxis.spaceBottom = 0.1f

                        val ll = LimitLine(sum.toFloat(), "Today")
                        ll.lineColor = Color.RED
                        ll.lineWidth = 0.5f
                        ll.textColor = Color.BLACK
                        ll.textSize = 10f
                        val legend = learn_chart.legend
                        legend.textColor = resources.getColor(R.color.color_text_mid)
                        val rightAxis = learn_chart.axisRight
                        // Only the left axis is shown, and both sets depend on it.
                        rightAxis.isEnabled = false

                        learn_chart.invalidate()
                    }

                }, {
                    it.printStackTrace()
                })
    }

    /**
     * The window is as many days as there are records when there are fewer than 30, and 30 days
     * otherwise. For example, 12 records give a 12-day window whatever dates those records have.
     */
    private fun getRecentInfos(data: List<TrainTodayInfo>): List<TrainTodayInfo> {
        return if (data.size < 30) {
            buildDailyInfos(data, data.size)
        } else {
            buildDailyInfos(data, 30)
        }
    }

    /**
     * 补齐30天的数据
     */
    private fun buildDailyInfos(data: List<TrainTodayInfo>, days: Int): List<TrainTodayInfo> {
        // The window ends at the start of today and reaches days whole days back, at 24 * 60 * 60
        // * 1000 ms each, so 30 days is 2,592,000,000 ms. The result is the baseline followed by
        // one record per listed date.
        val result = ArrayList<TrainTodayInfo>()
        val end = DateUtils.getTodayStartMillis()
        val start = end - days * 24 * 60 * 60 * 1000L
        val dates = TimeUtils.listDatesBetween(Date(start), Date(end))
        // The baseline covers every record before start, the first listed date, so each record
        // falls either in the baseline or in one day entry.
        result.add(sumInfosBefore(start - 1, data))
        dates.forEach {
            result.add(findInfoOnDay(it.time, data))
        }
        return result
    }

    // 取该日期的数据
    private fun findInfoOnDay(time: Long, data: List<TrainTodayInfo>): TrainTodayInfo {
        // Matches by calendar day as formatted in the default time zone, so any time within the
        // day matches. Only the first matching record counts, and a day with no record gets a zero
        // record so the series has no gaps.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        var result = data.firstOrNull {
            dateFormat.format(time) == dateFormat.format(it.createDate)
        }
        if (result == null) result = TrainTodayInfo(time, 0, 0, 0, 0)
        return result
    }

    // 将该天数据之前的数据累加
    private fun sumInfosBefore(time: Long, data: List<TrainTodayInfo>): TrainTodayInfo {
        // Adds up every record at or before time, inclusive. It is called with start - 1, so a
        // record exactly at start is left to the day entries.
        val result = TrainTodayInfo(time, 0, 0, 0, 0)
        data.forEach {
            if (it.createDate <= time) {
                result.learnedNewWord += it.learnedNewWord
                result.learnedOldWord += it.learnedOldWord
                result.learnedTimeLong += it.learnedTimeLong
                result.correctWord += it.correctWord
            }
        }
        return result
    }

    /**
     * 已经参与的单词本
     */
    private fun initJoinedBook() {
        // Loads the joined books into the reused adapter. An empty list leaves the adapter with no
        // items, not even the join tile, which brings up the empty placeholder and a showcase hint
        // keyed home_join_tip.
        LearnModule.getJoinedTrainBookList()
                .subscribe({ it ->
                    if (it.isOk) {
                        // The spinner stands in for the whole view here: if it is gone, the result
                        // is dropped.
                        if (progress_joined_loading == null) return@subscribe
                        progress_joined_loading.visibility = View.GONE
                        layout_joined_error.visibility = View.GONE
                        val adapter = recycler_joined_train.adapter as MyJoinedTrainAdapter
                        // Books are ordered by LearningActivity.readLearnTime, most recent first.
                        val sorted = it.data.sortedByDescending { it -> LearningActivity.readLearnTime(it.id) }
                        adapter.setBooks(sorted)
                        adapter.notifyDataSetChanged()
                        if (adapter.itemCount == 0) {
                            card_joined_place_holder.visibility = View.VISIBLE
                            layout_joined_empty.visibility = View.VISIBLE
                            ShowcaseHelper.show(activity, text_joined_empty, R.string.showcase_main_join, "home_join_tip")
                        } else {
                            card_joined_place_holder.visibility = View.GONE
                        }
                    } else {
                        // The views are reached with ?. since the view may be gone. The
                        // placeholder card keeps whatever visibility it had.
                        T.showError(it.msg)
                        progress_joined_loading?.visibility = View.GONE
                        layout_joined_error?.visibility = View.VISIBLE
                    }
                }, {
                    T.showThrowableError(it)
                    it.printStackTrace()
                    // Shows the placeholder card with the error layout instead of the spinner, but
                    // only while the view still exists.
                    if (progress_joined_loading != null && layout_joined_error != null) {
                        card_joined_place_holder.visibility = View.VISIBLE
                        progress_joined_loading.visibility = View.GONE
                        layout_joined_error.visibility = View.VISIBLE
                    }
                })

        // The listener is set on each call, outside the subscription, and skipped when the view is
        // gone.
        layout_joined_empty?.setOnClickListener {
            startActivity(Intent(context, PlanListActivity::class.java))
        }
    }

    /**
     * Keeps a flat list of Item entries, each holding a view type and, for books, a TrainNewBook
     * payload. setBooks replaces the list, and the fragment calls notifyDataSetChanged afterwards.
     */
    class MyJoinedTrainAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val joinViewType = 1
        private val bookViewType = 2
        /**
         * Set to the largest Int, so in practice any non-empty list passes the size check in
         * setBooks and gets the join tile as its last item.
         */
        private val maxItemCount = Int.MAX_VALUE
        private val items = ArrayList<Item>()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // Holders come only from onCreateItemHolder, which builds a DefaultViewHolder in both
            // branches, so this cast matches.
            onBindItem(holder as DefaultViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return onCreateItemHolder(parent!!, viewType)
        }

        /**
         * An empty list leaves no items, so itemCount is 0. Three books give four items: the books
         * in their given order, then the join tile.
         */
        fun setBooks(list: List<TrainNewBook>) {
            items.clear()
            if (list.isEmpty()) return
            list.forEach {
                items.add(Item(bookViewType, it))
            }
            if (list.size < maxItemCount) {
                // 小于最大数量时显示加入按钮
                items.add(Item(joinViewType))
            }
        }

        fun onBindItem(holder: DefaultViewHolder, position: Int) {
            // A book item binds its name and cover and opens LearningActivity with the book's id,
            // name, price and priceOff as extras. Every other type opens the plan list.
            if (getItemViewType(position) == bookViewType) {
                val book = items[position].payload as TrainNewBook
                holder.itemView.findViewById<AutofitTextView>(R.id.text_train_name).setText(book.name)
                Glide.with(holder.itemView.context).load(book.cover).into(holder.itemView.findViewById<ImageView>(R.id.image_cover))
                holder.itemView.setOnClickListener {
                    val intent = Intent(it.context, LearningActivity::class.java)
                        .apply {
                            putExtra(LearningActivity.getBookIdKey(), book.id)
                            putExtra(LearningActivity.getBookNameKey(), book.name)
                            putExtra(LearningActivity.getPriceKey(), book.price)
                            putExtra(LearningActivity.getPriceOffKey(), book.priceOff)
                        }
                    it.context.startActivity(intent)
                }
            } else {
                holder.itemView.setOnClickListener {
                    it.context.startActivity(Intent(it.context, PlanListActivity::class.java))
                }
            }
        }

        fun onCreateItemHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
            // Any view type other than the book type gets the join layout.
            if (viewType == bookViewType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joined_train, parent, false)
                return DefaultViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_joined_train_join, parent, false)
                return DefaultViewHolder(view)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * Joining or leaving a book changes only the book list, so only that section reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(joinedStateChanged: JoinedStateChanged) {
        initJoinedBook()
    }


    /**
     * After login every section reloads, and this word load may show the end-of-list toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(loginEvent: LoginEvent) {
        initTodayInfo()
        initJoinedBook()
        refreshChart()
        onNextWordClick()
    }

    /**
     * Unregistering here pairs with the registration in onCreate. Cancelling the animator stops
     * its frame callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        todayAnimator?.cancel()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Posted view work (the word bind, the refresh spinner) must not run without the view.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Gives the first item a full gap on the left and the last item a full gap on the right, with
     * half gaps elsewhere, so each gap between neighbours adds up to space. With space 16 the
     * first item gets 16 and 8, middle items 8 and 8, and the last 8 and 16. A single item matches
     * the first-position case and gets 16 and 8.
     */
    class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val layoutPosition = parent.getChildLayoutPosition(view)
            if (layoutPosition == 0) {
                outRect.left = space
                outRect.right = (space / 2)
            } else if (layoutPosition == state.itemCount - 1) {
                outRect.left = space / 2
                outRect.right = space
            } else {
                outRect.left = space / 2
                outRect.right = space / 2
            }

        }
    }
}
