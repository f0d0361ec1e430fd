/*
 * Vertical toggle view drawn entirely from bitmaps, with three states: 0 is off (up arrow over a
 * bottom knob), 1 is on (top knob plus a spinning loading icon) and 2 shows the open knob with an
 * off label. setConnectState sets the state, keeps mSwitchOn in step, and starts or stops the
 * ValueAnimator whose ticks update degree and redraw. Touch input records a vertical drag in
 * mDeltY, clamped to moveLength. On release the drag either snaps back or, past half of
 * moveLength, flips mSwitchOn and reports it through OnChangeListener. Size and positions all come
 * from the background bitmap, so init must run before measuring or drawing.
 */
package com.ft.login.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.ft.login.R

class VerticalSwitchButton : View {
	private var matrixT: Matrix? = null

	private lateinit var buttonClose: Bitmap

	private lateinit var buttonOpen: Bitmap

	private lateinit var buttonLoading: Bitmap

	private lateinit var buttonUpArrow: Bitmap

	private lateinit var buttonBg: Bitmap

	private lateinit var buttonOffTxt: Bitmap

	/**
	 * 按钮Bg的高和宽
	 */
	private var rect: Rect? = null

	/** 1是开启状态,0是关闭状态,2是已跳转app状态 */
	private var type = 1
	/**
	 * 按钮的开启状态 false表示关 true表示开
	 */
	private var mSwitchOn = false

	/**
	 * 按钮的最大移动距离
	 */
	private var moveLength: Int? = null

	private var listener: OnChangeListener? = null

	private var mIgnoredDrag = false

	//位图宽高
	private var destWidth: Int? = null
	private var destHeight: Int? = null

	private  var paint: Paint? = null

	//圆点的坐标，第一个图标的位置。
	private var pointX = 0
	private var pointY = 0

	private var currentY = 0F
	/**
	 * Signed drag distance from the ACTION_DOWN point, positive downward, kept within plus or
	 * minus moveLength.
	 */
	private var mDeltY = 0
	private var mlastY = 0
	private var mIsScrolled = false

	private var valueAnimator: ValueAnimator? = null

	constructor(context: Context) : this(context, null)
	constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
	constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
		context,
		attributeSet,
		defStyleAttr
	) {
		init()
	}

	fun init() {
		buttonClose = BitmapFactory.decodeResource(resources, R.mipmap.icon_button_close)
		buttonOpen = BitmapFactory.decodeResource(resources, R.mipmap.icon_button_open)
		buttonLoading = BitmapFactory.decodeResource(resources, R.mipmap.icon_loading)
		buttonUpArrow = BitmapFactory.decodeResource(resources, R.mipmap.icon_button_up_arrow)
		buttonBg = BitmapFactory.decodeResource(resources, R.mipmap.icon_button_bg)
		buttonOffTxt = BitmapFactory.decodeResource(resources, R.mipmap.icon_off_txt)
		destWidth = buttonBg.width
		destHeight = buttonBg.height
		// Half the gap between the background and knob heights; e.g. a 200 px background and an 80
		// px knob give 60, so a release past 30 px toggles.
		moveLength = (destHeight!!-buttonOpen.height)/2

		rect = Rect(0, 0, destWidth!!, destHeight!!)
		paint = Paint().also {
			it.isAntiAlias = true
		}

		pointX = (buttonBg.width / 2f).toInt()
		// Loading icon centre: horizontally centred, at three quarters of the height, e.g. 150 for
		// a 200 px background.
		pointY = (buttonBg.height / 2f + buttonBg.height / 4f).toInt()
		matrixT = matrix
		// Starts in the off state with no animator running.
		setConnectState(0)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Measure specs are ignored; the view always takes the background bitmap's size.
		setMeasuredDimension(buttonBg.width, buttonBg.height)
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		if(mDeltY>0||(mDeltY==0&&mSwitchOn)){
			mDeltY<=destHeight!!-buttonOpen.height
		}

		canvas?.drawBitmap(buttonBg, 0f, 0f, paint)

		if (type == 0) {
			//初始状态,已断开状态
			canvas?.drawBitmap(
				buttonUpArrow, (buttonBg.width / 2f
						- buttonUpArrow.width / 2f),
				buttonBg.height / 4f - buttonUpArrow.height / 2f,
				paint
			)
			// In the off state the knob sits at the bottom with a 4 dp margin.
			canvas?.drawBitmap(buttonClose, (buttonBg.width / 2f
					- buttonClose.width / 2f),((buttonBg.height-buttonClose.height)-SizeUtils.dp2px(4f)).toFloat(),paint)
		} else if (type == 1) {
			//已启动状态
			canvas?.drawBitmap(buttonClose, buttonBg.width/2f-buttonClose.width/2f,SizeUtils.dp2px(4f).toFloat(),paint)
			//已启动 加载动画
			matrixT?.setRotate(0f)
			matrixT?.setRotate(degree.toFloat())
			// A rotated copy is made on every frame from degree, which the animator advances.
			val bitmap = Bitmap.createBitmap(
				buttonLoading, 0, 0, buttonLoading.width,
				buttonLoading.height, matrixT, true
			)
			// Rotation enlarges the copy's bounds, so its own width and height are used to keep it
			// centred on pointX and pointY.
			canvas?.drawBitmap(
				bitmap, pointX - bitmap.width / 2f,
				(pointY - bitmap.height / 2f),
				paint
			)
		} else if (type == 2) {
			//已跳转APP
			canvas?.drawBitmap(buttonOpen,buttonBg.width/2f-buttonOpen.width/2f,SizeUtils.dp2px(4f).toFloat(),paint)
			// Off label is centred at three quarters of the height, below the open knob.
			canvas?.drawBitmap(buttonOffTxt,buttonBg.width/2f-buttonOffTxt.width/2f,buttonBg.height/2f+(buttonBg.height/4f-buttonOffTxt.height/2f),paint)
		}

	}




	private var degree = 0

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		when (event?.action) {
			MotionEvent.ACTION_UP -> {
				//松开手指后,判断移动的距离，进行状态的转化
				LogUtils.e("hcl", "up mDeltY=="+mDeltY+"moveLength/2=="+moveLength!!/2)
				// A short drag, e.g. 20 px when moveLength is 60, snaps back; reapplying the
				// current state restarts the spinner when on. A distance of exactly half matches
				// neither branch.
				if(Math.abs(mDeltY)>0&&Math.abs(mDeltY)<moveLength!!/2){
					mDeltY = 0
					if (mSwitchOn) {
						setConnectState(1)
					} //开关开
					else {
						setConnectState(0)
					}
					invalidate()
					return true
				}

				if (Math.abs(mDeltY) > moveLength!!/2) {
					mDeltY = if (mDeltY > 0) moveLength!! else -moveLength!!
					mSwitchOn = !mSwitchOn
					if (mSwitchOn) {
						setConnectState(1)
					} //开关开
					else {
						setConnectState(0)
					}
					invalidate()
					// The offset goes back to zero, so a later tap does not toggle again.
					mDeltY = 0
					// The event is consumed here only when a listener is set; otherwise it
					// continues to the checks below and then to super.
					if(listener!=null){
						listener!!.onChange(this,mSwitchOn)
						mDeltY = 0
						return true
					}

				}
				if (mDeltY == 0 && mIgnoredDrag) {
					mDeltY = 0
					mIgnoredDrag = false
					return true
				}
			}
			MotionEvent.ACTION_DOWN ->{
				mlastY = event!!.y.toInt()
				// Returning true keeps the following MOVE and UP events coming to this view.
				return true
			}
			MotionEvent.ACTION_MOVE -> {
				currentY = event!!.y
				// Each move measures from the down point, not from the previous move.
				mDeltY = (currentY - mlastY).toInt()
				LogUtils.e("hcl", "mDeltY=="+mDeltY+"moveLength=="+moveLength)
				if(mDeltY>10||mDeltY<-10){
					mIsScrolled = true
				}
				if (Math.abs(mDeltY) > moveLength!!){
					mDeltY = if (mDeltY > 0) moveLength!! else -moveLength!!
				}
					LogUtils.e("mSwitchOn=="+mSwitchOn+"mDelty=="+mDeltY)
				// A drag toward the current state (up while on, down while off) is dropped. mIgnoredDrag
				// lets ACTION_UP consume it.
				if(mSwitchOn&&mDeltY<0||!mSwitchOn&&mDeltY>0){
				    mIgnoredDrag = true
					mDeltY = 0
				}
			}
		}
		return super.onTouchEvent(event)
	}


	fun setConnectState(type: Int) {
		this.type = type
		// Values other than 0, 1 and 2 change type but leave mSwitchOn as it was.
		if (type == 1 || type == 2) {
			mSwitchOn = true
		} else if (type == 0) {
			mSwitchOn = false
		}

		if (type == 1) {
			// A running rotation is stopped before the new one starts.
			valueAnimator?.cancel()
			//创建ValueAnimator
			valueAnimator = ValueAnimator.ofInt(0, 360)
			valueAnimator?.interpolator = LinearInterpolator()
			valueAnimator?.duration = 1000
			valueAnimator?.repeatCount = ValueAnimator.INFINITE  //无限循环
			valueAnimator?.repeatMode = ValueAnimator.RESTART
			valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator) {
					degree = animation.animatedValue as Int
					invalidate()
				}
			})
			valueAnimator?.start()
		} else {
			valueAnimator?.cancel()
			valueAnimator = null
		}
	}

	interface OnChangeListener {
		fun onChange(sb: VerticalSwitchButton, state: Boolean)
	}

	fun setOnChangeListener(listener: OnChangeListener) {
		this.listener = listener
	}
}
