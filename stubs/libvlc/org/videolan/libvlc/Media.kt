package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia

/** Test stand-in for LibVLC's Media (native): the address to play, with the real IMedia type. */
class Media(private val libVLC: ILibVLC, private val uri: Uri) : IMedia by notInStandIn() {
    private var released = false

    override fun getUri(): Uri = uri
    override fun getLibVLC(): ILibVLC = libVLC
    override fun retain(): Boolean = !released
    override fun release() { released = true }
    override fun isReleased(): Boolean = released
}
