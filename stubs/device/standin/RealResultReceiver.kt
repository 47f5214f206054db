/*
 * Device stand-in: ResultReceiver as Robolectric plays it runs onReceiveResult at once on the
 * sender's thread. This shadow, registered in robolectric.properties, takes its place so that
 * Android's own send() runs: the result is posted to the receiver's Handler, as on a device.
 */
package standin

import android.os.ResultReceiver
import org.robolectric.annotation.Implements

@Implements(ResultReceiver::class)
class RealResultReceiver
