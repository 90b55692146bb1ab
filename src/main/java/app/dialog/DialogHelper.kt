/*
 * Builds and shows the app's modal dialogs: update, rating and purchase prompts, permission and
 * instruction notices, color and border pickers, a text entry dialog, the floating magic button
 * settings, a list chooser and a recorded video's details. Each builder sets a layout on a new
 * Dialog, clears the window background, sets the width to SCREEN_WIDTH minus a tenth of it (a
 * seventh for the magic button), wires its buttons and shows it. Results leave through listener
 * objects passed in by the caller. A few dialogs read their starting values from AppPref, and only
 * the magic button dialog writes settings back. The magic button dialog reuses
 * showColorPickerDialog with modes 2 and 3, and keeps the picked colors in shared IntRef holders
 * until its Okay is pressed.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.common.module.utils.SCREEN_WIDTH
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.datalayers.models.DialogListModel
import com.skydoves.colorpickerview.ColorPickerView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.adapters.DialogListAdapter
import app.listeners.BorderColorPickerListener
import app.listeners.ColorPickerListener
import app.listeners.DialogItemSelectedListener
import listeners.DialogListItemListener
import app.dialog.AppUtils.formatDuration
import app.dialog.AppUtils.hideSoftKeyboard
import app.dialog.AppUtils.rateApp
import app.dialog.AppUtils.showSoftKeyboard
import app.dialog.FileUtils.formatFileSize
import app.dialog.FileUtils.getFileUri
import app.listeners.EditTextConfirmListener
import app.listeners.MiuiPermissionListener
import app.listeners.TextInputListener

/**
 * Shows the update prompt. Update now runs rateApp and then cancels, while Later only cancels.
 * Touch outside is disabled, so the dialog closes through a button or through the back key, which
 * stays cancelable by default.
 */
fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)

    dialog.setContentView(R.layout.dialog_update_check_temp)
    // The params start as a copy of the window's current attributes, so only the fields set here
    // change. The whole block is skipped when the dialog has no window, and the same block is
    // repeated in every builder in this file.
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This assignment replaces the MATCH_PARENT width set two lines up. With SCREEN_WIDTH 1080
        // it gives 1080 - 108 = 972 pixels, which leaves a margin of a tenth of the screen.
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val btnLater = dialog.findViewById<TextView>(R.id.tvLater)

    btnUpdateNow.setOnClickListener { v -> onUpdateNowClick(this, dialog, v) }
    btnLater.setOnClickListener { v -> onUpdateLaterClick(dialog, v) }

    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * rateApp runs before cancel(), so the rating action has already started by the time the prompt
 * closes.
 */
private fun onUpdateNowClick(context: Context, dialog: Dialog, v: View) {
    rateApp(context)
    dialog.cancel()
}

private fun onUpdateLaterClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * setCancelable(false) blocks both the back key and touches outside, so the Buy button is the only
 * way out. Its handler only dismisses the dialog, and no purchase step runs from here.
 */
fun showBuyAdFreeDialog(context: Context) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    dialog.setCancelable(false)
    val btnBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    btnBuy.setOnClickListener { v -> dismissOnBuyButtonClick(dialog, v) }
    dialog.show()
}

private fun dismissOnBuyButtonClick(dialog: Dialog, v: View) {
    dialog.dismiss()
}

/**
 * Lets the user pick a border color and width for one of three overlays, selected by
 * textOverlayMode. The picker and the seek bar start from the values stored for that overlay. The
 * label follows the bar while dragging, and Okay passes the color and the size to
 * borderColorPickerListener. Nothing is written to preferences here, so storing the result is the
 * listener's job. A mode other than 0, 1 or 2 restores nothing, and the views keep their layout
 * defaults.
 */
fun showBorderColorPickerDialog(
    context: Context, textOverlayMode: Int,
    borderColorPickerListener: BorderColorPickerListener
) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_text_border_color_picker)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)
    val colorPickerView = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)
    val borderSizeSeekBar = dialog.findViewById<IndicatorSeekBar>(R.id.sbBorderSize)
    val borderSizeText = dialog.findViewById<TextView>(R.id.tvBorderSize)

    // 0: shown text, 1: logo image, 2: camera view
    when (textOverlayMode) {

        // Shown text keeps the seek bar maximum from the layout; only the logo and camera cases
        // change it.
        0 -> {
            colorPickerView.setInitialColor(
                AppPref.getInstance().getValue(
                    "showTextBorderColor",
                    Color.parseColor("#FFFFFF")
                )
            )
            val showTextBorderSize = AppPref.getInstance().getValue(
                "showTextBorderSize",
                0
            )
            borderSizeSeekBar.setProgress(showTextBorderSize.toFloat())
            // The label is the border_size string with the number appended, so a stored 4 shows
            // that prefix followed by 4.
            borderSizeText.text = context.getString(R.string.border_size) + showTextBorderSize
        }

        1 -> {
            colorPickerView.setInitialColor(
                AppPref.getInstance().getValue(
                    "logoImageBorderColor",
                    Color.parseColor("#FFFFFF")
                )
            )
            // The maximum is raised or lowered before setProgress, so the restored size is placed
            // against the logo range of 15 and not against the layout's value.
            borderSizeSeekBar.max = 15F
            val logoImageBorderSize = AppPref.getInstance().getValue(
                "logoImageBorderSize",
                0
            )
            borderSizeSeekBar.setProgress(logoImageBorderSize.toFloat())
            borderSizeText.text = context.getString(R.string.border_size) + logoImageBorderSize
        }

        2 -> {
            // The camera view allows up to 20, and again the maximum is set before the progress is
            // restored.
            borderSizeSeekBar.max = 20F
            colorPickerView.setInitialColor(
                AppPref.getInstance().getValue(
                    "cameraViewBorderColor",
                    Color.parseColor("#FFFFFF")
                )
            )
            val cameraViewBorderSize = AppPref.getInstance().getValue(
                "cameraViewBorderSize",
                0
            )
            borderSizeSeekBar.setProgress(cameraViewBorderSize.toFloat())
            borderSizeText.text = context.getString(R.string.border_size) + cameraViewBorderSize
        }
    }

    // Only the label follows the drag. The chosen size is read from the bar when Okay is pressed.
    borderSizeSeekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            borderSizeText.text = context.getString(R.string.border_size) + seekParams?.progress
        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

    })
    btnOkay.setOnClickListener { v ->
        onBorderColorOkClick(
            borderColorPickerListener,
            colorPickerView,
            borderSizeSeekBar,
            dialog,
            v
        )
    }

    dialog.show()
}

/**
 * The color and the progress are read at click time, so the listener gets whatever the user last
 * left on the picker and the bar. The dialog is then cancelled.
 */
private fun onBorderColorOkClick(
    borderColorPickerListener: BorderColorPickerListener,
    colorPickerView: ColorPickerView, borderSizeSeekBar: IndicatorSeekBar, dialog: Dialog,
    v: View
) {
    borderColorPickerListener.onBorderColorSelected(
        colorPickerView.getColor(),
        borderSizeSeekBar.progress
    )
    dialog.cancel()
}

/**
 * A single color picker shared by several callers. textOverlayMode only chooses the starting
 * color: 0 is the overlay text color (white by default), 1 is the overlay background, 2 and 3 take
 * the caller's color, and 4 is the gesture color. Any other mode leaves the picker's own default.
 * Okay hands the picked color to colorPickerListener and cancels, and nothing is stored here.
 */
fun showColorPickerDialog(
    context: Context,
    textOverlayMode: Int,
    previouslySelectedColor: Int?,
    colorPickerListener: ColorPickerListener
) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_color_picker)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)
    val colorPickerView = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)

    // Modes 2 and 3 need a non-null previouslySelectedColor, because the !! throws before the
    // dialog is shown otherwise. The magic button dialog passes 2 for its background and 3 for its
    // text.
    when (textOverlayMode) {

        0 -> colorPickerView.setInitialColor(
            AppPref.getInstance().getValue(
                "showTextTextColor",
                Color.parseColor("#FFFFFF")
            )
        )

        1 -> colorPickerView.setInitialColor(
            AppPref.getInstance().getValue(
                "showTextBackgroundColor",
                Color.parseColor("#6464D8")
            )
        )

        // The caller passes the color to start from
        2, 3 -> colorPickerView.setInitialColor(
            previouslySelectedColor!!
        )

        4 -> colorPickerView.setInitialColor(
            AppPref.getInstance().getValue(
                "gestureColor",
                Color.parseColor("#FFFFFF")
            )
        )
    }

    btnOkay.setOnClickListener { v ->
        onColorPickerOkClick(
            colorPickerListener,
            colorPickerView,
            dialog,
            v
        )
    }

    dialog.show()
}

private fun onColorPickerOkClick(
    colorPickerListener: ColorPickerListener,
    colorPickerView: ColorPickerView,
    dialog: Dialog,
    v: View
) {
    colorPickerListener.onColorSelected(colorPickerView.getColor())
    dialog.cancel()
}

/**
 * Shows a one-line text entry whose behavior depends on editTextDialogType. Type 0 edits the
 * overlay text, type 1 edits the overlay text size as a whole number, and type 2 edits a name
 * passed inside title. Types 0 and 1 prefill the field from preferences, and type 2 prefills it
 * from title. The cursor goes to the end and the keyboard is raised shortly after showing.
 * Validation and closing happen in onEditTextOkClick, and every cancel hides the keyboard again.
 * Any other type shows title as given with an empty field.
 */
fun Activity.showDialogForEditText(
    editTextDialogType: Int, title: String,
    editTextConfirmListener: EditTextConfirmListener?, textInputListener: TextInputListener?
) {
    val dialog = Dialog(this)

    dialog.setContentView(R.layout.dialog_edit_text)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val tvTitle = dialog.findViewById<TextView>(com.module.R.id.tvTitle)
    val btnCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)
    val editText = dialog.findViewById<EditText>(R.id.edtText)

    if (editTextDialogType == 2) {
        // Title and file name come joined by "/"; the file name is shown without its extension
        val titleArr = title.split("/", ignoreCase = true)
        // For example "Rename/clip.mp4" shows "Rename" as the title and "clip" in the field,
        // because only the part before the first dot is kept. A title with no "/" has no element
        // 1, and indexing it throws.
        tvTitle.text = titleArr[0]
        val finalTextArr = titleArr[1].split(".", ignoreCase = true)
        editText.setText(finalTextArr[0])
    } else {
        tvTitle.text = title
    }

    when (editTextDialogType) {
        0 -> {
            // The app name is the fallback when no overlay text has been stored.
            val overlayText: String? = AppPref.getInstance().getValue(
                "overlayText",
                getString(com.module.R.string.app_name)
            )
            editText.setText(overlayText.toString())
        }
        1 -> {
            // The number input type limits the keyboard to digits. The size is stored as a float
            // and shown truncated, so a stored 20.0 appears as 20 and 24.7 as 24.
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            val overlayTextSize =
                AppPref.getInstance().getValue("overlayTextSize", 20f).toInt()
            editText.setText(overlayTextSize.toString())
        }
    }

    // Putting the cursor after the last character lets the user edit from the end; for an empty
    // field this is position 0.
    editText.setSelection(editText.text.toString().length)
    editText.requestFocus()

    // The keyboard request is posted 500 ms later on the main thread. It therefore runs after
    // dialog.show() at the end of this function has put the window up.
    val handler = Handler(Looper.getMainLooper())
    handler.postDelayed({ showKeyboardForEditText(this, editText) }, 500)

    btnOkay.setOnClickListener { v ->
        onEditTextOkClick(
            editText,
            editTextDialogType,
            editTextConfirmListener,
            dialog,
            this,
            textInputListener,
            v
        )
    }
    btnCancel.setOnClickListener { v -> onEditTextCancelClick(dialog, v) }

    // cancel() triggers this listener. The keyboard is therefore hidden after Cancel, after the
    // back key, and after the successful Okay paths for types 0 and 1, since all of them end in
    // cancel(). If textInputListener closes the dialog with dismiss(), this listener does not run.
    dialog.setOnCancelListener { dialogInterface -> onEditTextDialogCancel(this, editText, dialogInterface) }

    dialog.show()
}

private fun showKeyboardForEditText(
    activity: Activity,
    editText: EditText
) {
    showSoftKeyboard(activity, editText)
}

/**
 * Validates the entry before anything is confirmed. Blank or whitespace-only text sets the
 * enter_text error on the field for every type and keeps the dialog open.
 */
private fun onEditTextOkClick(
    editText: EditText,
    editTextDialogType: Int,
    editTextConfirmListener: EditTextConfirmListener?,
    dialog: Dialog,
    activity: Activity,
    textInputListener: TextInputListener?,
    v: View
) {
    if (editText.text.toString().trim().isNotEmpty()) {
        when (editTextDialogType) {
            0 -> {
                // Type 0 passes the text untrimmed and closes the dialog.
                editTextConfirmListener?.onTextConfirmed(editText.text.toString())
                dialog.cancel()
            }

            1 -> try {
                // Type 1 accepts 10 through 100 inclusive. For example, 9 and 101 show the range
                // error, while 50 is confirmed as the string "50". Text that toInt cannot parse,
                // such as "12a" or a number beyond Int range, lands in the catch and shows
                // enter_only_numbers instead.
                val num = editText.text.toString().toInt()
                if (num < 10 || num > 100) {
                    editText.error = activity.getString(R.string.number_between_10_to_100)
                } else {
                    editTextConfirmListener?.onTextConfirmed(editText.text.toString())
                    dialog.cancel()
                }
            } catch (e: Exception) {
                editText.error = activity.getString(R.string.enter_only_numbers)
            }

            2 -> {
                // Type 2 leaves closing to textInputListener. It gets the trimmed text together
                // with the dialog and the field, so it can reject a name with an error or close
                // the dialog itself. With no listener the click does nothing.
                if (textInputListener != null) {
                    val userInputText = editText.text.toString().trim()
                    textInputListener.onTextInput(userInputText, dialog, editText)
                }
            }
        }
    } else {
        editText.error = activity.getString(R.string.enter_text)
    }
}

private fun onEditTextCancelClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

private fun onEditTextDialogCancel(activity: Activity, editText: EditText, dialog: DialogInterface) {
    hideSoftKeyboard(activity, editText)
}

/**
 * Edits the floating magic button: the action for each of four gestures, its size, and its
 * background and text colors, with a live preview card. Stored values are loaded into the radio
 * groups, the seek bar and the preview. Color changes go through nested color picker dialogs and
 * wait in IntRef holders until Okay writes everything to AppPref. Cancel closes without saving,
 * and touches outside do not close the dialog.
 */
fun showMagicButtonDialog(context: Context) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_magic_button)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This dialog uses a seventh of the screen as its margin: SCREEN_WIDTH 1080 gives 1080 -
        // 154 = 926 pixels.
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 7
        dialog.window!!.attributes = lp
    }

    val rlMagicContainer = dialog.findViewById<RelativeLayout>(R.id.rlMagicButton)
    val seekBar = dialog.findViewById<IndicatorSeekBar>(R.id.sbSizeOfMagicButton)
    val llBackgroundColor = dialog.findViewById<LinearLayout>(R.id.llBackgroundColor)
    val cvBackgroundColor = dialog.findViewById<CardView>(R.id.cvBackgroundColor)
    val llTextColor = dialog.findViewById<LinearLayout>(R.id.llTextColor)
    val cvTextColor = dialog.findViewById<CardView>(R.id.cvTextColor)
    val cvMagicButton = dialog.findViewById<CardView>(R.id.cvMagicButton)
    val tvMagicButton = dialog.findViewById<TextView>(R.id.tvMagicButton)
    val rgSingleTap = dialog.findViewById<RadioGroup>(R.id.rgSingleTap)
    val rgDoubleTap = dialog.findViewById<RadioGroup>(R.id.rgDoubleTap)
    val rgLongPress = dialog.findViewById<RadioGroup>(R.id.rgLongPress)
    val rgSwipe = dialog.findViewById<RadioGroup>(R.id.rgSwipe)
    val btnCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)
    val tvResize = dialog.findViewById<TextView>(R.id.tvResize)

    // Mutable holders shared by the color click handlers and the save handler. A color picked in a
    // nested dialog is written into them and read back when Okay is pressed, so it is saved only
    // if the user also confirms this dialog.
    val backgroundColorInt = Ref.IntRef()
    val textColorInt = Ref.IntRef()
    val appPref = AppPref.getInstance()

    // Gesture actions: 0 pause/resume, 1 stop, 2 draw, 3 screen capture
    val magicSingleTapMode = appPref.getValue("magicButtonSingleTap", 0)
    // A stored value outside 0 to 3 matches no branch, and the group keeps whatever the layout
    // checked. Each gesture has its own default: single tap 0, double tap 1, long press 1 and
    // swipe 2.
    when (magicSingleTapMode) {
        0 -> rgSingleTap.check(R.id.rbSingleTapPauseResume)
        1 -> rgSingleTap.check(R.id.rbSingleTapStop)
        3 -> rgSingleTap.check(R.id.rbSingleTapScreenCapture)
        2 -> rgSingleTap.check(R.id.rbSingleTapDraw)
    }

    val magicDoubleTapMode = appPref.getValue("magicButtonDoubleTap", 1)
    when (magicDoubleTapMode) {
        0 -> rgDoubleTap.check(R.id.rbDoubleTapPauseResume)
        1 -> rgDoubleTap.check(R.id.rbDoubleTapStop)
        3 -> rgDoubleTap.check(R.id.rbDoubleTapScreenCapture)
        2 -> rgDoubleTap.check(R.id.rbDoubleTapDraw)
    }

    val magicLongPressMode = appPref.getValue("magicButtonLongPress", 1)
    when (magicLongPressMode) {
        0 -> rgLongPress.check(R.id.rbLongPressPauseResume)
        1 -> rgLongPress.check(R.id.rbLongPressStop)
        3 -> rgLongPress.check(R.id.rbLongPressScreenCapture)
        2 -> rgLongPress.check(R.id.rbLongPressDraw)
    }

    val magicSwipeMode = appPref.getValue("magicButtonSwipe", 2)
    when (magicSwipeMode) {
        0 -> rgSwipe.check(R.id.rbSwipePauseResume)
        1 -> rgSwipe.check(R.id.rbSwipeStop)
        3 -> rgSwipe.check(R.id.rbSwipeScreenCapture)
        2 -> rgSwipe.check(R.id.rbSwipeDraw)
    }

    // A stored size of 0 means none was saved, so the preview keeps its layout size and the bar
    // its layout progress. Otherwise the preview is 2.5 times as wide as it is high, so a size of
    // 40 gives a 100 by 40 container.
    val magicButtonSizeUser = appPref.getValue("magicButtonSize", 0)
    if (magicButtonSizeUser != 0) {
        rlMagicContainer.layoutParams = FrameLayout.LayoutParams(
            (magicButtonSizeUser * 2.5).toInt(), magicButtonSizeUser
        )
        seekBar.setProgress(magicButtonSizeUser.toFloat())
    }

    // This is built after the restore above, so it shows the restored size, or the layout's
    // starting progress when none was stored.
    tvResize.text = (context.getString(R.string.resize) + seekBar.progress +
            context.getString(R.string.dp))

    val magicButtonBackgroundColor = appPref
        .getValue("magicButtonBackgroundColor", Color.parseColor("#FFFFFF"))

    val magicButtonTextColor = appPref
        .getValue("magicButtonTextColor", ContextCompat.getColor(context, com.module.R.color.brightViolet))

    // Opacity is only applied to the preview card; this dialog neither changes it nor saves it.
    val alpha = appPref.getValue("magicButtonOpacity", 1F)
    if (cvMagicButton != null) {
        cvMagicButton.alpha = alpha
    }

    // White counts as unset. In that case the preview cards keep their layout color and the holder
    // still starts at white, so saving without a change stores white.
    if (magicButtonBackgroundColor != Color.parseColor("#FFFFFF")) {
        backgroundColorInt.element = magicButtonBackgroundColor
        cvBackgroundColor.setCardBackgroundColor(magicButtonBackgroundColor)
        cvMagicButton.setCardBackgroundColor(magicButtonBackgroundColor)
    } else {
        backgroundColorInt.element = Color.parseColor("#FFFFFF")
    }

    // A stored 0 falls back to brightViolet in the holder, while the preview keeps its layout
    // colors.
    if (magicButtonTextColor != 0) {
        textColorInt.element = magicButtonTextColor
        cvTextColor.setCardBackgroundColor(magicButtonTextColor)
        tvMagicButton.setTextColor(magicButtonTextColor)
    } else {
        textColorInt.element = ContextCompat.getColor(context, com.module.R.color.brightViolet)
    }

    llBackgroundColor.setOnClickListener { v ->
        onMagicBackgroundColorClick(
            context, backgroundColorInt, cvBackgroundColor, cvMagicButton, v
        )
    }
    llTextColor.setOnClickListener { v ->
        onMagicTextColorClick(context, textColorInt, cvTextColor, tvMagicButton, v)
    }

    // Dragging resizes the preview at the same 2.5 to 1 ratio, with the width truncated, so
    // progress 41 gives 102 by 41. The size itself is saved from the bar's progress when Okay is
    // pressed.
    seekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            tvResize.text = (context.getString(R.string.resize) + seekParams?.progress +
                    context.getString(R.string.dp))

            rlMagicContainer.layoutParams = if (seekParams != null) {
                FrameLayout.LayoutParams((seekParams.progress * 2.5).toInt(), seekParams.progress)
            } else {
                null
            }
        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

        }

    })
    btnOkay.setOnClickListener { v ->
        onMagicButtonSaveClick(
            rgSingleTap,
            appPref,
            rgDoubleTap,
            rgLongPress,
            rgSwipe,
            seekBar,
            backgroundColorInt,
            textColorInt,
            dialog,
            v
        )
    }

    dialog.setCanceledOnTouchOutside(false)
    btnCancel.setOnClickListener { v -> onMagicButtonCancelClick(dialog, v) }

    dialog.show()
}

/**
 * Opens the shared picker in mode 2, starting from the current holder value. On that picker's
 * Okay, both the swatch and the preview card take the color, and the holder is updated for saving.
 */
private fun onMagicBackgroundColorClick(
    context: Context,
    backgroundColorInt: Ref.IntRef,
    cvBackgroundColor: CardView,
    cvMagicButton: CardView,
    v: View
) {
    showColorPickerDialog(
        context, 2, backgroundColorInt.element,
        object : ColorPickerListener {
            override fun onColorSelected(selectedColor: Int) {
                cvBackgroundColor.setCardBackgroundColor(selectedColor)
                cvMagicButton.setCardBackgroundColor(selectedColor)
                backgroundColorInt.element = selectedColor
            }
        })
}

/**
 * Same flow as the background handler but in mode 3. The picked color goes to the swatch, to the
 * preview's text color and to the text holder.
 */
private fun onMagicTextColorClick(
    context: Context,
    textColorInt: Ref.IntRef,
    cvTextColor: CardView,
    tvMagicButton: TextView,
    v: View
) {
    showColorPickerDialog(
        context, 3, textColorInt.element,
        object : ColorPickerListener {
            override fun onColorSelected(selectedColor: Int) {
                cvTextColor.setCardBackgroundColor(selectedColor)
                tvMagicButton.setTextColor(selectedColor)
                textColorInt.element = selectedColor
            }
        })
}

/**
 * Writes each gesture's choice back using the same 0 to 3 codes the loader reads, so both sets of
 * when blocks must stay in step. A group with nothing checked returns -1 from
 * checkedRadioButtonId, matches no branch and leaves its stored value unchanged.
 */
private fun onMagicButtonSaveClick(
    rgSingleTap: RadioGroup, appPref: AppPref, rgDoubleTap: RadioGroup,
    rgLongPress: RadioGroup, rgSwipe: RadioGroup, seekBar: IndicatorSeekBar,
    backgroundColorInt: Ref.IntRef, textColorInt: Ref.IntRef, dialog: Dialog, v: View
) {
    when (rgSingleTap.checkedRadioButtonId) {
        R.id.rbSingleTapPauseResume -> appPref.setValue(
            "magicButtonSingleTap",
            0
        )

        R.id.rbSingleTapStop -> appPref.setValue(
            "magicButtonSingleTap",
            1
        )

        R.id.rbSingleTapScreenCapture -> appPref.setValue(
            "magicButtonSingleTap",
            3
        )

        R.id.rbSingleTapDraw -> appPref.setValue(
            "magicButtonSingleTap",
            2
        )
    }

    when (rgDoubleTap.checkedRadioButtonId) {
        R.id.rbDoubleTapPauseResume -> appPref.setValue(
            "magicButtonDoubleTap",
            0
        )

        R.id.rbDoubleTapStop -> appPref.setValue(
            "magicButtonDoubleTap",
            1
        )

        R.id.rbDoubleTapScreenCapture -> appPref.setValue(
            "magicButtonDoubleTap",
            3
        )

        R.id.rbDoubleTapDraw -> appPref.setValue(
            "magicButtonDoubleTap",
            2
        )
    }

    when (rgLongPress.checkedRadioButtonId) {
        R.id.rbLongPressPauseResume -> appPref.setValue(
            "magicButtonLongPress",
            0
        )

        R.id.rbLongPressStop -> appPref.setValue(
            "magicButtonLongPress",
            1
        )

        R.id.rbLongPressScreenCapture -> appPref.setValue(
            "magicButtonLongPress",
            3
        )

        R.id.rbLongPressDraw -> appPref.setValue(
            "magicButtonLongPress",
            2
        )
    }

    when (rgSwipe.checkedRadioButtonId) {
        R.id.rbSwipePauseResume -> appPref.setValue(
            "magicButtonSwipe",
            0
        )

        R.id.rbSwipeStop -> appPref.setValue(
            "magicButtonSwipe",
            1
        )

        R.id.rbSwipeScreenCapture -> appPref.setValue(
            "magicButtonSwipe",
            3
        )

        R.id.rbSwipeDraw -> appPref.setValue(
            "magicButtonSwipe",
            2
        )
    }

    // The size comes from the bar even if the user never moved it, so on a first save the layout's
    // starting progress is stored. The colors come from the holders, which hold either the loaded
    // defaults or the user's picks.
    appPref.setValue("magicButtonSize", seekBar.progress)
    appPref.setValue("magicButtonBackgroundColor", backgroundColorInt.element)
    appPref.setValue("magicButtonTextColor", textColorInt.element)
    dialog.cancel()
}

private fun onMagicButtonCancelClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * Shows a non-cancelable instruction card that plays the zoom_in animation. Skip and Allow each
 * call the matching listener method before dismissing. The dialog is returned after show(), so the
 * caller can keep it and dismiss it later; here the returned value is never null.
 */
fun Activity.showMiuiInstructionDialog(
    miuiPermissionListener: MiuiPermissionListener
): Dialog? {
    val dialog = Dialog(this)

    dialog.setContentView(R.layout.dialog_miui_instruction)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnSkip = dialog.findViewById<TextView>(R.id.tvSkip)
    val btnAllow = dialog.findViewById<TextView>(R.id.tvAllow)
    val cvMain = dialog.findViewById<CardView>(R.id.cvMain)
    val buttonAnimation = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in)
    cvMain.startAnimation(buttonAnimation)

    dialog.setCancelable(false)

    btnSkip.setOnClickListener { v -> onMiuiSkipClick(miuiPermissionListener, dialog, v) }
    btnAllow.setOnClickListener { v ->
        onMiuiAllowClick(
            miuiPermissionListener,
            dialog,
            v
        )
    }

    dialog.show()
    return dialog
}

private fun onMiuiSkipClick(
    miuiPermissionListener: MiuiPermissionListener,
    dialog: Dialog, v: View
) {
    miuiPermissionListener.onSkip()
    dialog.dismiss()
}

private fun onMiuiAllowClick(
    miuiPermissionListener: MiuiPermissionListener,
    dialog: Dialog, v: View
) {
    miuiPermissionListener.onAllow()
    dialog.dismiss()
}

/**
 * Asks the user to confirm. Okay forwards the click to onClickListener, passing the Okay view as
 * the argument, and then cancels, while Cancel only cancels.
 */
fun showShowTouchesDialog(context: Context, onClickListener: View.OnClickListener) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_show_touches)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)

    btnOkay.setOnClickListener { v -> onShowTouchesOkClick(onClickListener, dialog, v) }
    btnCancel.setOnClickListener { v -> onShowTouchesCancelClick(dialog, v) }

    dialog.show()
}

private fun onShowTouchesOkClick(
    onClickListener: View.OnClickListener,
    dialog: Dialog, v: View
) {
    onClickListener.onClick(v)
    dialog.cancel()
}

private fun onShowTouchesCancelClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * Shows the title and message supplied by the caller. Allow runs onClickListener with the Allow
 * view and then cancels. Skip only cancels and calls nothing, so the caller learns of a skip only
 * because no click arrives.
 */
fun showExternalPermissionDialog(
    context: Context, permissionTitle: String, permissionMessage: String,
    onClickListener: View.OnClickListener
) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_external_permisions)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val btnAllow = dialog.findViewById<TextView>(R.id.tvAllow)
    val btnSkip = dialog.findViewById<TextView>(R.id.tvSkip)
    val tvPermissionTitle = dialog.findViewById<TextView>(R.id.tvPermissionTitle)
    val tvPermissionMessage = dialog.findViewById<TextView>(R.id.tvPermissionMessage)

    tvPermissionTitle.text = permissionTitle
    tvPermissionMessage.text = permissionMessage
    btnAllow.setOnClickListener { v -> onPermissionAllowClick(onClickListener, dialog, v) }
    btnSkip.setOnClickListener { v -> onPermissionSkipClick(dialog, v) }

    dialog.show()
}

private fun onPermissionAllowClick(
    onClickListener: View.OnClickListener,
    dialog: Dialog,
    v: View
) {
    onClickListener.onClick(v)
    dialog.cancel()
}

private fun onPermissionSkipClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * Shows the new version appended to the new_version string. Update now is given the caller's
 * listener directly, so that button does not close the dialog unless the listener does. Later
 * cancels, and touches outside are disabled.
 */
fun Context.showAppUpdateAvailableDialog(
    newAppVersion: String,
    updateNowClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)

    dialog.setContentView(R.layout.dialog_app_update_available)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val newAppVersionTv = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val btnUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val btnLater = dialog.findViewById<TextView>(R.id.tvLater)

    newAppVersionTv.text = resources.getString(R.string.new_version) + newAppVersion
    btnUpdateNow.setOnClickListener(updateNowClickListener)
    btnLater.setOnClickListener { v -> onAppUpdateLaterClick(dialog, v) }

    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

private fun onAppUpdateLaterClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * A general confirm dialog. When ivTitleRes is null the title image is set to GONE, so it takes no
 * space. The view with id rvList is a TextView, and it shows message. A null buttonText keeps the
 * layout's label on Okay. Okay runs onClickListener and then cancels, while Cancel only cancels.
 */
fun showMultiPurposeDialog(
    context: Context, ivTitleRes: Int?, title: String,
    message: String?, onClickListener: View.OnClickListener,
    buttonText: String?
) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_multi_purpose)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val ivTitle = dialog.findViewById<ImageView>(R.id.ivTitle)
    val tvTitle = dialog.findViewById<TextView>(com.module.R.id.tvTitle)
    val rvList = dialog.findViewById<TextView>(com.module.R.id.rvList)
    val btnCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)

    if (ivTitleRes != null) {
        ivTitle.setImageResource(ivTitleRes)
    } else {
        ivTitle.visibility = View.GONE
    }

    tvTitle.text = title
    // A null message sets empty text.
    rvList.text = message

    if (buttonText != null) {
        btnOkay.text = buttonText
    }

    btnOkay.setOnClickListener { v -> onMultiPurposeOkClick(onClickListener, dialog, v) }
    btnCancel.setOnClickListener { v -> onMultiPurposeCancelClick(dialog, v) }

    dialog.show()
}

private fun onMultiPurposeOkClick(
    onClickListener: View.OnClickListener,
    dialog: Dialog, v: View
) {
    onClickListener.onClick(v)
    dialog.cancel()
}

private fun onMultiPurposeCancelClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * Shows a connection notice that closes through the close icon. No retry or callback is wired
 * here, and the back key keeps its default cancel behavior.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)

    dialog.setContentView(R.layout.dialog_internet_connection)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    ivClose.setOnClickListener { v -> onInternetCloseClick(dialog, v) }

    dialog.show()
}

private fun onInternetCloseClick(dialog: Dialog, v: View) {
    dialog.dismiss()
}

/**
 * Shows lstDialogList in a vertical RecyclerView. When the adapter reports an item click, the
 * listener gets adapterViewClickType unchanged together with the position and the item, so one
 * listener can serve several list dialogs; the dialog is then dismissed. Cancel closes the dialog
 * without calling the listener.
 */
fun showListDialog(
    context: Context, adapterViewClickType: Int, title: String,
    lstDialogList: List<DialogListModel>,
    dialogItemSelectedListener: DialogItemSelectedListener
) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_of_list)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val tvTitle = dialog.findViewById<TextView>(com.module.R.id.tvTitle)
    val btnCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    tvTitle.text = title

    val rvList = dialog.findViewById<RecyclerView>(com.module.R.id.rvList)
    rvList.adapter = DialogListAdapter(context, lstDialogList, object : DialogListItemListener {
        override fun onItemClick(position: Int, dialogListModel: DialogListModel) {
            dialogItemSelectedListener.onItemSelected(adapterViewClickType, position, dialogListModel)
            dialog.dismiss()
        }
    })

    // A RecyclerView shows no rows until it has a layout manager; this one stacks the items
    // vertically.
    rvList.layoutManager = LinearLayoutManager(context)
    btnCancel.setOnClickListener { v -> onListCancelClick(dialog, v) }
    dialog.show()
}

private fun onListCancelClick(dialog: Dialog, v: View) {
    dialog.cancel()
}

/**
 * Shows the name, modification time, size, resolution and duration of the video at videoPath. The
 * name, time and size come from java.io.File. The resolution and duration are read through
 * MediaMetadataRetriever from the URI that getFileUri builds. The metadata is read while the
 * dialog is being built, before show() is called.
 */
fun showVideoDetailsDialog(context: Context, videoPath: String) {
    val dialog = Dialog(context)

    dialog.setContentView(R.layout.dialog_video_details)
    val lp = WindowManager.LayoutParams()
    if (dialog.window != null) {
        lp.copyFrom(dialog.window!!.attributes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        dialog.window!!.attributes = lp
    }

    val tvFileName = dialog.findViewById<TextView>(R.id.tvFileName)
    val tvTimeCreated = dialog.findViewById<TextView>(R.id.tvTimeCreated)
    val tvSize = dialog.findViewById<TextView>(R.id.tvSize)
    val tvResolution = dialog.findViewById<TextView>(R.id.tvResolution)
    val tvDuration = dialog.findViewById<TextView>(R.id.tvDuration)
    val btnOkay = dialog.findViewById<TextView>(R.id.tvOkay)

    val file = File(videoPath)
    val retriever = MediaMetadataRetriever()
    retriever.setDataSource(context, getFileUri(videoPath, context))

    // Metadata values come back as strings, and the resolution is shown height first: a video 1080
    // wide and 1920 high reads 1920*1080.
    val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toString()
    val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toString()
    val timeInMili = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toString()
    // The retriever is released as soon as the three values have been copied out; nothing below
    // uses it.
    retriever.release()

    // METADATA_KEY_DURATION is in milliseconds, and formatDuration receives that count.
    val duration = timeInMili.toLong()
    tvFileName.text = "File name: " + file.name
    // Day before month, with a 12-hour clock and an AM/PM marker. Locale.US keeps the marker text
    // the same whatever the device language, so 14:05 shows as 02:05 PM.
    tvTimeCreated.text = "Time: " + SimpleDateFormat(
        "dd/MM/yyyy hh:mm a", Locale.US
    ).format(file.lastModified())
    // file.length() is the size in bytes, or 0 for a missing file, and formatFileSize turns it
    // into the shown text.
    tvSize.text = "Size: " + formatFileSize(file.length())
    tvResolution.text = "Resolution: $height*$width"
    tvDuration.text = "Duration: " + formatDuration(duration)

    btnOkay.setOnClickListener { v -> onVideoDetailsOkClick(dialog, v) }
    dialog.show()
}

private fun onVideoDetailsOkClick(dialog: Dialog, v: View) {
    dialog.dismiss()
}
