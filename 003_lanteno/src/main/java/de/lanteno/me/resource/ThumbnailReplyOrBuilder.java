package de.lanteno.me.resource;

/**
 * Read view shared by ThumbnailReply and its builder. Error here is this package's message type,
 * not java.lang.Error. Fields without a has method (uri, contentType, width, height, data) cannot
 * report absence: when unset they read as an empty string, 0 or empty bytes. getStitchValue
 * returns the raw wire number, which may be one that the enum has no constant for.
 */
public interface ThumbnailReplyOrBuilder extends
    // @@protoc_insertion_point(interface_extends:de.lanteno.me.resource.ThumbnailReply)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>.de.lanteno.me.resource.Meta meta = 1;</code>
   * @return Whether the meta field is set.
   */
  boolean hasMeta();
  /**
   * <code>.de.lanteno.me.resource.Meta meta = 1;</code>
   * @return The meta.
   */
  Meta getMeta();
  /**
   * <code>.de.lanteno.me.resource.Meta meta = 1;</code>
   */
  MetaOrBuilder getMetaOrBuilder();

  /**
   * <code>string uri = 2;</code>
   * @return The uri.
   */
  java.lang.String getUri();
  /**
   * <code>string uri = 2;</code>
   * @return The bytes for uri.
   */
  com.google.protobuf.ByteString
      getUriBytes();

  /**
   * <code>string contentType = 3;</code>
   * @return The contentType.
   */
  java.lang.String getContentType();
  /**
   * <code>string contentType = 3;</code>
   * @return The bytes for contentType.
   */
  com.google.protobuf.ByteString
      getContentTypeBytes();

  /**
   * <code>int32 width = 4;</code>
   * @return The width.
   */
  int getWidth();

  /**
   * <code>int32 height = 5;</code>
   * @return The height.
   */
  int getHeight();

  /**
   * <code>optional .de.lanteno.me.resource.ThumbnailReply.Stitch stitch = 6;</code>
   * @return Whether the stitch field is set.
   */
  boolean hasStitch();
  /**
   * <code>optional .de.lanteno.me.resource.ThumbnailReply.Stitch stitch = 6;</code>
   * @return The enum numeric value on the wire for stitch.
   */
  int getStitchValue();
  /**
   * <code>optional .de.lanteno.me.resource.ThumbnailReply.Stitch stitch = 6;</code>
   * @return The stitch.
   */
  ThumbnailReply.Stitch getStitch();

  /**
   * <code>optional int32 frames = 7;</code>
   * @return Whether the frames field is set.
   */
  boolean hasFrames();
  /**
   * <code>optional int32 frames = 7;</code>
   * @return The frames.
   */
  int getFrames();

  /**
   * <code>bytes data = 9;</code>
   * @return The data.
   */
  com.google.protobuf.ByteString getData();

  /**
   * <code>optional .de.lanteno.me.resource.Error error = 10;</code>
   * @return Whether the error field is set.
   */
  boolean hasError();
  /**
   * <code>optional .de.lanteno.me.resource.Error error = 10;</code>
   * @return The error.
   */
  Error getError();
  /**
   * <code>optional .de.lanteno.me.resource.Error error = 10;</code>
   */
  ErrorOrBuilder getErrorOrBuilder();
}
