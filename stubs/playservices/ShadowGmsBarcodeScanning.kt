// Stand-in for the Play services code scanner (its camera screen and decoder run in the Play services
// app, a host, see README). The picture in front of the camera is the PNG file named by the system
// property camera.picture, decoded as a QR code with ZXing; no picture named: the user backs out.
package stubs.playservices

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.IIOException
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        const val PICTURE = "camera.picture"

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            playServicesClient("startScan") { scan() }

        private fun scan(): Task<Barcode> {
            val picture = System.getProperty(PICTURE) ?: return Tasks.forCanceled()
            return try {
                val image = ImageIO.read(File(picture)) ?: throw IIOException("Not a picture: $picture")
                val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                val text = QRCodeReader().decode(
                    BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
                ).text
                Tasks.forResult(Barcode(barcodeSource(text)))
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

        // The decoded QR code as ML Kit's barcode source: null or 0 for what it does not carry.
        private fun barcodeSource(text: String): BarcodeSource =
            Proxy.newProxyInstance(
                BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)
            ) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    else -> if (method.returnType == Int::class.javaPrimitiveType) 0 else null
                }
            } as BarcodeSource
    }
}
