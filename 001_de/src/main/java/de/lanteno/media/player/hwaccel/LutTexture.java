/*
 * Holds one lookup-table slot tied to a fixed texture unit. The first upload after each change
 * sends the table as an n×n×n RGB texture, and later calls only rebind it. upload also sets linear
 * filtering and clamp-to-edge wrapping, bind clears the unit, and release deletes the texture but
 * keeps the table.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureParameter;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.av.opengl.TextureUnit;
import de.lanteno.media.av.opengl.TextureWrap;
import de.lanteno.media.player.Lut;

class LutTexture {
    final TextureUnit textureUnit;
    private final TextureTarget target;
    private Lut lut;
    private int textureId;
    /**
     * False after setLut or release, so the next upload sends the data again.
     */
    private boolean uploaded;

    LutTexture(TextureTarget target, TextureUnit unit) {
        this.textureUnit = unit;
        this.target = target;
    }

    void setLut(Lut lut) {
        this.lut = lut;
        uploaded = false;
    }

    Lut getLut() {
        return lut;
    }

    /**
     * Needs a non-null table, which renderBuffer checks first; an existing texture name is reused
     * rather than generated again.
     */
    void upload() {
        GL.activeTexture(textureUnit);
        if (!uploaded) {
            if (textureId == 0) {
                textureId = GL.genTexture();
            }
            int n = lut.getSize();
            GL.bindTexture(target, textureId);
            GL.texImage3D(
                    target,
                    0,
                    InternalFormat.GL_RGB8,
                    n, n, n,
                    0,
                    PixelFormat.GL_RGB,
                    PixelType.GL_FLOAT,
                    lut.getData());
            uploaded = true;
        } else {
            GL.bindTexture(target, textureId);
        }
        // Set on each call because the parameters belong to the texture bound just above.
        GL.texParameteri(target, TextureParameter.GL_TEXTURE_MIN_FILTER, TextureWrap.GL_LINEAR);
        GL.texParameteri(target, TextureParameter.GL_TEXTURE_MAG_FILTER, TextureWrap.GL_LINEAR);
        GL.texParameteri(target, TextureParameter.GL_TEXTURE_WRAP_S, TextureWrap.GL_CLAMP_TO_EDGE);
        GL.texParameteri(target, TextureParameter.GL_TEXTURE_WRAP_T, TextureWrap.GL_CLAMP_TO_EDGE);
        GL.texParameteri(target, TextureParameter.GL_TEXTURE_WRAP_R, TextureWrap.GL_CLAMP_TO_EDGE);
    }

    void bind() {
        GL.activeTexture(textureUnit);
        // Binds 0, leaving the unit empty while the texture itself stays alive.
        GL.bindTexture(target, 0);
    }

    void release() {
        // Does nothing when no texture exists, and the table stays set for a later upload.
        if (textureId != 0) {
            GL.deleteTexture(textureId);
            uploaded = false;
            textureId = 0;
        }
    }
}
