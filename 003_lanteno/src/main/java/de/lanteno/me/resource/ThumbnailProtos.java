/*
 * Holds the protobuf file descriptor for the thumbnail messages and the reflection tables for
 * Processing, Meta, Error and ThumbnailReply. The first static block checks the protobuf runtime
 * version. The second block parses the embedded serialized descriptor against the duration and
 * timestamp descriptors, then looks up each message type by index. The message classes read their
 * descriptors and accessor tables from here, so this class must finish loading before any of them
 * is used.
 */
package de.lanteno.me.resource;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

public final class ThumbnailProtos extends GeneratedFile {
  private ThumbnailProtos() {}
  static {
    // Throws during class loading if the protobuf runtime does not accept the version given here,
    // before any descriptor is parsed.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 34,
      /* patch= */ 1,
      /* suffix= */ "",
      "ThumbnailProtos");
  }
  /**
   * One descriptor and accessor-table pair per message type, each assigned once in the static
   * block below. They are package-private so the message classes can reach them.
   */
  static final Descriptors.Descriptor
    internal_static_de_lanteno_me_resource_Processing_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_de_lanteno_me_resource_Processing_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_de_lanteno_me_resource_Meta_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_de_lanteno_me_resource_Meta_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_de_lanteno_me_resource_Error_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_de_lanteno_me_resource_Error_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_de_lanteno_me_resource_ThumbnailReply_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_de_lanteno_me_resource_ThumbnailReply_fieldAccessorTable;

  private static final Descriptors.FileDescriptor descriptor;
  static{
    // Serialized form of the file descriptor; the message classes rely on it matching their field
    // numbers and types.
    String[] descriptorData = {
      "\n\017thumbnail.proto\022\026de.lanteno.me.resourc" +
      "e\032\036google/protobuf/duration.proto\032\037googl" +
      "e/protobuf/timestamp.proto\"I\n\nProcessing" +
      "\022)\n\005start\030\001 \001(\0132\032.google.protobuf.Timest" +
      "amp\022\020\n\010duration\030\002 \001(\002\">\n\004Meta\0226\n\nprocess" +
      "ing\030\001 \001(\0132\".de.lanteno.me.resource.Proce" +
      "ssing\"&\n\005Error\022\014\n\004code\030\001 \001(\t\022\017\n\007message\030" +
      "\002 \001(\t\"\326\002\n\016ThumbnailReply\022*\n\004meta\030\001 \001(\0132\034" +
      ".de.lanteno.me.resource.Meta\022\013\n\003uri\030\002 \001(" +
      "\t\022\023\n\013contentType\030\003 \001(\t\022\r\n\005width\030\004 \001(\005\022\016\n" +
      "\006height\030\005 \001(\005\022B\n\006stitch\030\006 \001(\0162-.de.lante" +
      "no.me.resource.ThumbnailReply.StitchH\000\210\001" +
      "\001\022\023\n\006frames\030\007 \001(\005H\001\210\001\001\022\014\n\004data\030\t \001(\014\0221\n\005" +
      "error\030\n \001(\0132\035.de.lanteno.me.resource.Err" +
      "orH\002\210\001\001\"\035\n\006Stitch\022\007\n\003ROW\020\000\022\n\n\006COLUMN\020\001B\t" +
      "\n\007_stitchB\t\n\007_framesB\010\n\006_errorB+\n\026de.lan" +
      "teno.me.resourceB\017ThumbnailProtosP\001b\006pro" +
      "to3"
    };
    // The duration and timestamp descriptors are passed as dependencies so that references to
    // those well-known types can be resolved.
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
        com.google.protobuf.DurationProto.getDescriptor(),
        com.google.protobuf.TimestampProto.getDescriptor(),
      });
    // Message types are looked up by declaration index, 0 to 3, so each index must follow the
    // order in the descriptor.
    internal_static_de_lanteno_me_resource_Processing_descriptor =
      getDescriptor().getMessageType(0);
    // Field names are listed in field-number order; the accessor table uses them to find the
    // matching getters and setters by reflection.
    internal_static_de_lanteno_me_resource_Processing_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_de_lanteno_me_resource_Processing_descriptor,
        new java.lang.String[] { "Start", "Duration", });
    internal_static_de_lanteno_me_resource_Meta_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_de_lanteno_me_resource_Meta_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_de_lanteno_me_resource_Meta_descriptor,
        new java.lang.String[] { "Processing", });
    internal_static_de_lanteno_me_resource_Error_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_de_lanteno_me_resource_Error_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_de_lanteno_me_resource_Error_descriptor,
        new java.lang.String[] { "Code", "Message", });
    internal_static_de_lanteno_me_resource_ThumbnailReply_descriptor =
      getDescriptor().getMessageType(3);
    internal_static_de_lanteno_me_resource_ThumbnailReply_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_de_lanteno_me_resource_ThumbnailReply_descriptor,
        new java.lang.String[] { "Meta", "Uri", "ContentType", "Width", "Height", "Stitch", "Frames", "Data", "Error", });
    // Resolves feature settings across the whole descriptor tree once every table is in place.
    descriptor.resolveAllFeaturesImmutable();
    com.google.protobuf.DurationProto.getDescriptor();
    com.google.protobuf.TimestampProto.getDescriptor();
  }


  /**
   * No extensions are declared, so registration leaves the registry unchanged; the
   * ExtensionRegistry overload forwards here.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
}
