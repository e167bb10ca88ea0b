/*
 * Shows an item picture in an ImageView. It first clears and hides the view, then fills it either
 * from the configured image server or from a local images directory. The server path downloads on
 * a one-off background thread and posts the bitmap back to the main thread. The local path decodes
 * the file on the calling thread.
 */
package by.evmetia.tsd.ui.global

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import by.brivenor.Utils
import by.evmetia.tsd.global.Dirs
import by.evmetia.tsd.global.Preferences
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

object Malevich {
  @JvmStatic
  fun loadImage(imageView: ImageView, codeImage: String?) {

    imageView.setImageURI(null)
    imageView.visibility = View.GONE
    // A null or empty code leaves the view hidden and empty.
    if(codeImage.isNullOrEmpty())
      return


    var bitmap  : Bitmap? = null
    val executor = Executors.newSingleThreadExecutor()
    if(!TextUtils.isEmpty(Preferences.online.imageServer)){
      val imagePath = Utils.addbs(Preferences.online.imageServer)+codeImage
      imageView.visibility = View.VISIBLE
      val handler = Handler(Looper.getMainLooper())
      executor.execute {
        try {
          URL(imagePath).openStream().use { inputStream ->
            bitmap = BitmapFactory.decodeStream(inputStream)
          }
          handler.post {
            imageView.setImageBitmap(bitmap)
          }



        }
        catch (e: Exception) {
          // A failed download leaves the view visible but empty, because it was made visible
          // before the request.
          e.printStackTrace()
        }
      }
      executor.shutdown()


    } else {
      val pictures = File(Dirs.getInstance().images + codeImage);
      if (pictures.exists()) {
        imageView.visibility = View.VISIBLE
        bitmap = BitmapFactory.decodeFile(pictures.absolutePath)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
          imageView.setImageBitmap(bitmap)
        }
      }

    }

    imageView.invalidate()
  }
}
