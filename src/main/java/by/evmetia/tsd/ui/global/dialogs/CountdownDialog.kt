/*
 * Shows a dialog whose text counts down the remaining time, then reports the outcome through one
 * callback. show stores the callback, builds and displays the dialog, and only then starts the
 * timer, so countdownText and dialog are set before any tick. Each tick rewrites the label as the
 * message plus the readable remaining time. On timeout the dialog closes and the callback gets
 * false, while the optional cancel button stops the timer and passes true.
 */
package by.evmetia.tsd.ui.global.dialogs

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import by.brivenor.extentions.TimeExtentions
import by.evmetia.tsd.R

class CountdownDialog(
  private var context: Context,
  private val text: String,
  private val cancellable: Boolean,
  private val timeoutMillis: Long,
  private val intervalMillis: Long = 1000) {
  var dialog: AlertDialog? = null
    private set
  private var dialogView: View? = null
  private lateinit  var countdownText: TextView
  private lateinit var countdownTimer: CountDownTimer

  private fun startCountdown() {
    countdownTimer = object : CountDownTimer(timeoutMillis, intervalMillis) {
      override fun onTick(millisUntilFinished: Long) {
        val readableTime = TimeExtentions.readableElapsed(millisUntilFinished)
        countdownText.text = "$text $readableTime" // Обновляем текстView
      }

      override fun onFinish() {
        dialog?.dismiss()
        complete?.invoke(false)
      }
    }.start()
  }

  private var complete: ((cancel: Boolean) -> Unit)? = null
  fun show(complete: ((cancel: Boolean) -> Unit)?) {
    this.complete = complete
    val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)

    // Надуваем layout
    dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null)

    // Находим компоненты
    countdownText = dialogView!!.findViewById(R.id.textView)

    builder.setView(dialogView)
    // Back press and touches outside cannot close the dialog, so only timeout or the cancel button
    // end it.
    builder.setCancelable(false)


    if(cancellable)
      builder.setNegativeButton(R.string.cancel) { _, _ ->
        // Отменяем таймер и закрываем диалог
        countdownTimer.cancel()
        complete?.invoke(true)
      }

    dialog = builder.create()
    dialog!!.show()

    // Запускаем таймер
    startCountdown()


  }
}
