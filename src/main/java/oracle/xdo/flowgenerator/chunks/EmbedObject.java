/*
 * Chunk for an embedded object given by a URI, with a plugin space, a MIME type and a size. Width
 * and height stay at -1 when the no-argument constructor is used, and readData overwrites every
 * field.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

public class EmbedObject extends Chunk {


    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/EmbedObject.java /main/5 2010/08/27 10:37:01 devtwo Exp $";
    /**
     * These fields are package-private, so other classes in this package can read and set them
     * directly.
     */
    String mURI;
    String mPluginSpace;
    String mMimeType;
    float mWidth = -1.0f;
    float mHeight = -1.0f;

    public EmbedObject() {
        mType = EMBEDOBJECT;
    }

    public EmbedObject(String uri, float width, float height,
                      String plugin, String mimeType) {
        mType = EMBEDOBJECT;
        mURI = uri;
        mWidth = width;
        mHeight = height;
        mPluginSpace = plugin;
        mMimeType = mimeType;
    }

    public float getHeight() {
        return mHeight;
    }

    public String getPluginSpace() {
        return mPluginSpace;
    }

    public String getURI() {
        return mURI;
    }

    public float getWidth() {
        return mWidth;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        // Reads the three strings and then the two floats, the order writeData uses; the
        // constructor takes its arguments in a different order, so follow the stream order, not
        // the constructor, when adding fields.
        mURI = LeafNode.readString(in, ldFac);
        mPluginSpace = LeafNode.readString(in, ldFac);
        mMimeType = LeafNode.readString(in, ldFac);
        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        LeafNode.writeString(mURI, out, ldFac);
        LeafNode.writeString(mPluginSpace, out, ldFac);
        LeafNode.writeString(mMimeType, out, ldFac);
        out.writeFloat(mWidth);
        out.writeFloat(mHeight);
    }

}
