/*
 * Renders into itself only to learn which compressed texture formats the GPU supports. When the GL
 * thread creates the surface, onSurfaceCreated reads the GL_EXTENSIONS string, sets one bit per
 * recognised format, stores the mask in textureCompressMask and then sends message 10000 to the
 * handler, so readers of the field should wait for that message.
 */
package proj.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import proj.debug.Logger;
import proj.entry.Constant;

/**
 * The first screen: a GL view that reads the GPU's extensions once its surface is created, keeps
 * the texture compression formats they name in textureCompressMask, and sends 10000.
 */
public class TestView extends GLSurfaceView implements GLSurfaceView.Renderer, Constant {
    /**
     * Stays 0 until the surface has been created.
     */
    public long textureCompressMask = 0;

    private Handler handler;
    private Logger logger;

    public TestView(Context context, Handler handler, Logger logger) {
        super(context);
        this.handler = handler;
        this.logger = logger;
        // Registering this object as the renderer starts the GL thread, which later calls
        // onSurfaceCreated.
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        logger.debug("GL_EXTENSIONS:" + extensions);
        long mask = 0;
        // A null extension string leaves the mask at 0.
        if (extensions != null) {
            // Matching is by substring, and either of the two names sets the same bit.
            if (extensions.contains("GL_AMD_compressed_ATC_texture")
                    || extensions.contains("GL_ATI_texture_compression_atitc")) {
                mask |= TEXTURE_COMPRESS_ATTIC;
            }
            if (extensions.contains("GL_OES_compressed_ETC1_RGB8_texture")) {
                mask |= TEXTURE_COMPRESS_ETC1;
            }
            if (extensions.contains("GL_EXT_texture_compression_s3tc")
                    || extensions.contains("GL_EXT_texture_compression_dxt1")) {
                mask |= TEXTURE_COMPRESS_DXTC1;
            }
            if (extensions.contains("GL_IMG_texture_compression_pvrtc")) {
                mask |= TEXTURE_COMPRESS_PVRTC;
            }
        }
        textureCompressMask = mask;
        logger.debug("texture compress mask:" + mask);
        // The message carries no data, so the receiver reads the mask from the public field.
        handler.sendEmptyMessage(10000);
    }

    /**
     * Left empty because this view draws nothing and serves only the extension check.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
