/*
 * Defines four nested protocol buffer message types that form a tree: a ChromaDevice record holds
 * strings, an int and a list of ChromaCalibration entries, each calibration may hold one
 * ChromaBatch, and each batch holds a list of AdjustmentMethod entries. Bytes enter through each
 * type's PARSER, which calls a private stream constructor that fills fields and presence bits and
 * returns an immutable message. Going the other way, a Builder collects values through setters and
 * buildPartial copies them into a new message, while writeTo emits them after getSerializedSize
 * has cached every size. The static block below must finish building the shared descriptors and
 * accessor tables before any reflective access runs, and Java class initialization ensures this.
 */
package com.welnemex.bluetooth;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder class: it owns the shared schema state (the file descriptor, one descriptor and one
 * reflective accessor table per message type) and nests the message classes that read it.
 */
public final class InternalChromaDeviceMessage {

  /**
   * Descriptors are assigned exactly once in the static block below, in parent-then-nested order,
   * and are read by every getDescriptor and getDescriptorForType method of the nested classes.
   */
  private static final Descriptors.Descriptor chromaDeviceDescriptor;
  /**
   * Each accessor table is created in the static block with only field names; the classes it
   * reflects over are bound later, on first reflective use, by ensureFieldAccessorsInitialized in
   * internalGetFieldAccessorTable.
   */
  private static GeneratedMessage.FieldAccessorTable chromaDeviceAccessorTable;
  private static final Descriptors.Descriptor adjustmentMethodDescriptor;
  private static GeneratedMessage.FieldAccessorTable adjustmentMethodAccessorTable;
  private static final Descriptors.Descriptor chromaBatchDescriptor;
  private static GeneratedMessage.FieldAccessorTable chromaBatchAccessorTable;
  private static final Descriptors.Descriptor chromaCalibrationDescriptor;
  private static GeneratedMessage.FieldAccessorTable chromaCalibrationAccessorTable;
  /**
   * Set from inside the assigner callback while the file descriptor is being built, so it is
   * non-null once the static block has passed the internalBuildGeneratedFileFrom call.
   */
  private static Descriptors.FileDescriptor fileDescriptor;

  /**
   * Private so that no instance is ever created; the class only serves as a namespace for the
   * static schema state and the nested message types.
   */
  private InternalChromaDeviceMessage() {
  }

  /**
   * Nothing is registered because the schema declares no extensions here; calling it leaves the
   * given registry as it was.
   */
  public static void registerAllExtensions(final ExtensionRegistry registry) {
  }

  /**
   * Static methods trigger class initialization first, so outside callers always see the
   * descriptor built by the static block rather than null.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return fileDescriptor;
  }

  static {
    // The embedded serialized schema, split across string literals only to keep each literal
    // short; every escape is one raw byte. The message types, nested type order and field order
    // read below all come from it, so it and the accessor name arrays must change together.
    final String[] descriptorData = {
        "\n\031chroma_device_proto.proto\022\021ChromaDevi"
            + "ceProto\"\326\004\n\014ChromaDevice\022\016\n\006serial\030\001 \001("
            + "\t\022\024\n\014chroma_model\030\002 \001(\t\022\022\n\nupdated_at\030"
            + "\003 \001(\005\022G\n\014calibrations\030\005 \003(\01321.ChromaDev"
            + "iceProto.ChromaDevice.ChromaCalibration"
            + "\032\221\001\n\020AdjustmentMethod\022\036\n\026adjustment_meth"
            + "od_data\030\001 \001(\t\022\036\n\026adjustment_method_type\030"
            + "\002 \001(\t\022\035\n\025physical_texture_type\030\003 \001(\t\022\020\n\010"
            + "priority\030\004 \001(\005\022\014\n\004desc\030\005 \001(\t\032q\n\013ChromaB"
            + "atch\022\024\n\014batch_number\030\001 \001(\005\022L\n\022adjustmen"
            + "t_methods\030\002 \003(\01320.ChromaDeviceProto.Chro"
            + "maDevice.AdjustmentMethod\032\273\001\n\021ChromaCali"
            + "bration\022\021\n\tdata_json\030\001 \001(\t\022\020\n\010priority\030"
            + "\002 \001(\005\022\032\n\022cal_color_set_name\030\003 \001(\t\022)\n!cal"
            + "_color_set_reference_data_json\030\004 \001(\t\022:\n"
            + "\005batch\030\005 \001(\0132+.ChromaDeviceProto.ChromaD"
            + "evice.ChromaBatchBB\n#com.welnemex.framew"
            + "ork.chroma.protoB\033InternalChromaDeviceMe"
            + "ssage"
    };
    // The library hands the freshly built root descriptor to this callback before returning;
    // storing it here is what lets getDescriptor work inside the rest of this block.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          @Override
          public ExtensionRegistry assignDescriptors(final Descriptors.FileDescriptor root) {
            fileDescriptor = root;
            // Returning null supplies no extension registry, so the library does not re-parse any
            // options of the descriptor.
            return null;
          }
        };
    // The empty dependency array means the schema imports no other files; the call runs the
    // assigner synchronously, so fileDescriptor is set by the next statement.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[]{
        }, assigner);
    // Index 0 picks the first top-level message type of the schema; the nested types below are
    // looked up relative to it.
    chromaDeviceDescriptor = getDescriptor().getMessageTypes().get(0);
    // Names are the CamelCase field names that reflection turns into hasX, getX and setX method
    // lookups on the message and its Builder; there is one name per field, in the field order of
    // the descriptor, four here.
    final String[] chromaDeviceAccessorTableFieldNames = {"Serial", "ChromaModel", "UpdatedAt", "Calibrations",};
    chromaDeviceAccessorTable = new GeneratedMessage.FieldAccessorTable(chromaDeviceDescriptor, chromaDeviceAccessorTableFieldNames);
    // The nested indices 0, 1 and 2 are bound to AdjustmentMethod, ChromaBatch and
    // ChromaCalibration in that order; reordering the nested types in the schema without updating
    // these lines would wire a descriptor to the wrong class.
    adjustmentMethodDescriptor = chromaDeviceDescriptor.getNestedTypes().get(0);
    final String[] adjustmentMethodAccessorTableFieldNames = {"AdjustmentMethodData", "AdjustmentMethodType", "PhysicalTextureType", "Priority", "Desc",};
    adjustmentMethodAccessorTable = new GeneratedMessage.FieldAccessorTable(adjustmentMethodDescriptor, adjustmentMethodAccessorTableFieldNames);
    chromaBatchDescriptor = chromaDeviceDescriptor.getNestedTypes().get(1);
    final String[] chromaBatchAccessorTableFieldNames = {"BatchNumber", "AdjustmentMethods",};
    chromaBatchAccessorTable = new GeneratedMessage.FieldAccessorTable(chromaBatchDescriptor, chromaBatchAccessorTableFieldNames);
    chromaCalibrationDescriptor = chromaDeviceDescriptor.getNestedTypes().get(2);
    // Five names for the five calibration fields, again in descriptor field order; a mismatch
    // would only surface when reflective access first binds the table.
    final String[] chromaCalibrationAccessorTableFieldNames =
        {"DataJson", "Priority", "CalColorSetName", "CalColorSetReferenceDataJson", "Batch",};
    chromaCalibrationAccessorTable = new GeneratedMessage.FieldAccessorTable(chromaCalibrationDescriptor, chromaCalibrationAccessorTableFieldNames);
  }

  /**
   * Immutable top-level message: a serial string, a model string, an int and an ordered list of
   * calibrations. Instances come from PARSER, from a Builder or from getDefaultInstance, and
   * nothing changes their content afterward.
   */
  public static final class ChromaDevice extends GeneratedMessage implements ChromaDeviceOrBuilder {
    /**
     * Field numbers as they appear on the wire; each parse tag below is (number << 3) | wire type,
     * so field 5 with length-delimited type 2 becomes tag 42. No field uses number 4 in this
     * message.
     */
    public static final int SERIAL_FIELD_NUMBER = 1;
    public static final int CHROMA_MODEL_FIELD_NUMBER = 2;
    public static final int UPDATED_AT_FIELD_NUMBER = 3;
    public static final int CALIBRATIONS_FIELD_NUMBER = 5;
    /**
     * All static parse methods route through this parser; AbstractParser supplies the byte-array,
     * ByteString, stream and length-delimited variants and checks isInitialized after
     * parsePartialFrom returns.
     */
    public static Parser<ChromaDevice> PARSER = new AbstractParser<ChromaDevice>() {
      @Override
      public InternalChromaDeviceMessage.ChromaDevice parsePartialFrom(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return new InternalChromaDeviceMessage.ChromaDevice(input, extensionRegistry);
      }
    };
    /**
     * Shared empty instance with no presence bits set; mergeFrom compares against it by identity
     * to skip work, and clear methods in the Builder read their default strings from it.
     */
    private static final ChromaDevice defaultInstance;

    static {
      // The noInit constructor leaves the fields null, so initFields must run right after it;
      // otherwise every getter on the default instance would fail.
      defaultInstance = new ChromaDevice(true);
      defaultInstance.initFields();
    }

    /**
     * Holds tags that the stream constructor did not recognize; writeTo and getSerializedSize
     * include them, so data written under a newer schema survives a parse-and-write round trip.
     */
    private final UnknownFieldSet unknownFields;
    /**
     * Presence bits: 0x1 serial, 0x2 chromaModel, 0x4 updatedAt. The calibrations list has no bit
     * here; an empty list means absent.
     */
    private int bitField0;
    // optional string serial = 1;
    private Object serial;
    // optional string chroma_model = 2;
    private Object chromaModel;
    // optional int32 updated_at = 3;
    private int updatedAt;
    // repeated .ChromaDeviceProto.ChromaDevice.ChromaCalibration calibrations = 5;
    private List<ChromaCalibration> calibrations;
    /**
     * Cached isInitialized result: -1 not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Cached wire size; -1 means not yet computed. The content is fixed after construction, so the
     * first computed value stays correct.
     */
    private int memoizedSerializedSize = -1;

    // Use ChromaDevice.newBuilder() to construct.
    private ChromaDevice(final GeneratedMessage.Builder<?> builder) {
      // The superclass keeps builder-level state; the field values themselves are copied in
      // afterward by Builder.buildPartial, which creates the message through this constructor.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    private ChromaDevice(final boolean noInit) {
      // Only used for the shared default instance, which is why it skips initFields and starts
      // with an empty unknown-field set.
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Parses one message by reading tags until the input ends; a field repeated on the wire
     * overwrites a singular value (last one wins) or appends to the calibrations list.
     */
    private ChromaDevice(final CodedInputStream input,
        final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      // Defaults must be in place before reading, so any field absent from the input still reads
      // as "" or 0 or an empty list.
      this.initFields();
      // Local flag 0x8 records whether calibrations already points to a fresh ArrayList; the
      // default from initFields is the shared immutable empty list, which cannot be appended to.
      int mutable_bitField0_ = 0;
      final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input or of the current length limit, which ends
          // the loop through case 0.
          final int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tags not matched below are kept in the unknown-field builder; parseUnknownField
            // returns false on an end-group tag, which also ends this message.
            default:
              if (!this.parseUnknownField(input, unknownFields,
                  extensionRegistry, tag)) {
                done = true;
              }
              break;
            // Tag 10 is field 1 with wire type 2; the raw bytes are stored as a ByteString, and
            // UTF-8 decoding waits until getSerial is first called.
            case 10:
              this.bitField0 |= 0x00000001;
              this.serial = input.readBytes();
              break;
            case 18:
              this.bitField0 |= 0x00000002;
              this.chromaModel = input.readBytes();
              break;
            // Tag 24 is field 3 with wire type 0, a varint; readInt32 keeps the low 32 bits.
            case 24:
              this.bitField0 |= 0x00000004;
              this.updatedAt = input.readInt32();
              break;
            // Tag 42 is field 5 with wire type 2; each occurrence adds one calibration, so three
            // records with tag 42 yield a list of three in wire order.
            case 42:
              if ((mutable_bitField0_ & 0x00000008) != 0x00000008) {
                this.calibrations = new ArrayList<ChromaCalibration>();
                mutable_bitField0_ |= 0x00000008;
              }
              // readMessage reads the length prefix, limits reading to that many bytes and parses
              // them with the calibration parser, which handles the nested batch in turn.
              this.calibrations.add(input.readMessage(ChromaCalibration.PARSER, extensionRegistry));
              break;
          }
        }
      } catch (final InvalidProtocolBufferException e) {
        // Attaching this half-filled message lets callers such as Builder.mergeFrom keep the
        // fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (final IOException e) {
        // Any other I/O failure is rethrown as the parser's own exception type, with the partial
        // message attached in the same way.
        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
          // Wrapping once here lets getCalibrationsList return the field directly without callers
          // being able to change the message.
          this.calibrations = Collections.unmodifiableList(this.calibrations);
        }
        this.unknownFields = unknownFields.build();
        this.makeExtensionsImmutable();
      }
    }

    public static Descriptors.Descriptor getDescriptor() {
      return chromaDeviceDescriptor;
    }

    /**
     * Returns the shared instance built in the static block rather than a new object; every call
     * gives the same reference.
     */
    public static InternalChromaDeviceMessage.ChromaDevice getDefaultInstance() {
      return defaultInstance;
    }

    /**
     * Starts an empty builder; set fields through its setters and finish with build or
     * buildPartial.
     */
    public static InternalChromaDeviceMessage.ChromaDevice.Builder newBuilder() {
      return InternalChromaDeviceMessage.ChromaDevice.Builder.create();
    }

    /**
     * Copies only the present fields of the prototype (via mergeFrom), so presence bits carry over
     * along with the values.
     */
    public static InternalChromaDeviceMessage.ChromaDevice.Builder newBuilder(final InternalChromaDeviceMessage.ChromaDevice prototype) {
      return InternalChromaDeviceMessage.ChromaDevice.newBuilder().mergeFrom(prototype);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, which allows several messages
     * to be stored back to back on one stream; per the protobuf library it returns null when the
     * stream is already at its end.
     */
    public static InternalChromaDeviceMessage.ChromaDevice parseDelimitedFrom(
        final InputStream input)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseDelimitedFrom(input);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseDelimitedFrom(
        final InputStream input,
        final ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseDelimitedFrom(input, extensionRegistry);
    }

    /**
     * Parses the whole ByteString as one message; AbstractParser throws
     * InvalidProtocolBufferException on malformed input.
     */
    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final ByteString data)
        throws InvalidProtocolBufferException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(data);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final ByteString data,
        final ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Reads from the coded stream until its end or current limit; the caller keeps ownership of
     * the stream.
     */
    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final CodedInputStream input)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(input);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final CodedInputStream input,
        final ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Consumes the stream to its end as one message; use parseDelimitedFrom instead when more data
     * follows on the same stream.
     */
    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final InputStream input)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(input);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final InputStream input,
        final ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(input, extensionRegistry);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final byte[] data)
        throws InvalidProtocolBufferException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(data);
    }

    public static InternalChromaDeviceMessage.ChromaDevice parseFrom(final byte[] data,
        final ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Lets library code that only holds a Message reference parse more instances of this type.
     */
    @Override
    public Parser<InternalChromaDeviceMessage.ChromaDevice> getParserForType() {
      return InternalChromaDeviceMessage.ChromaDevice.PARSER;
    }

    /**
     * Tells an explicitly set empty string apart from an absent field; getSerial returns "" in
     * both cases.
     */
    @Override
    public boolean hasSerial() {
      return (this.bitField0 & 0x00000001) == 0x00000001;
    }

    /**
     * Holds either a String or the raw ByteString from parsing. Decoding happens on first call and
     * the String is cached only if the bytes are valid UTF-8, so two bytes 0xC3 0xA9 become "é"
     * and are cached, while invalid bytes stay stored and are decoded again on each call, keeping
     * getSerialBytes byte-exact.
     */
    @Override
    public String getSerial() {
      final Object ref = this.serial;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        final ByteString bs = (ByteString) ref;
        final String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          this.serial = s;
        }
        return s;
      }
    }

    /**
     * The reverse of getSerial: a String is encoded to UTF-8 once and the bytes replace it, so
     * writeTo and getSerializedSize do not re-encode; the field can switch representation between
     * calls, but both hold the same content.
     */
    @Override
    public ByteString getSerialBytes() {
      final Object ref = this.serial;
      if (ref instanceof String) {
        final ByteString b = ByteString.copyFromUtf8((String) ref);
        this.serial = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Same presence scheme as hasSerial, using bit 0x2.
     */
    @Override
    public boolean hasChromaModel() {
      return (this.bitField0 & 0x00000002) == 0x00000002;
    }

    /**
     * Same lazy decode-and-cache behavior as getSerial, applied to the model string.
     */
    @Override
    public String getChromaModel() {
      final Object ref = this.chromaModel;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        final ByteString bs = (ByteString) ref;
        final String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          this.chromaModel = s;
        }
        return s;
      }
    }

    /**
     * Same String-to-bytes caching as getSerialBytes; writeTo calls this for field 2.
     */
    @Override
    public ByteString getChromaModelBytes() {
      final Object ref = this.chromaModel;
      if (ref instanceof String) {
        final ByteString b = ByteString.copyFromUtf8((String) ref);
        this.chromaModel = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Bit 0x4 set means the int was on the wire or was set on the builder, even when its value is
     * 0.
     */
    @Override
    public boolean hasUpdatedAt() {
      return (this.bitField0 & 0x00000004) == 0x00000004;
    }

    /**
     * Returns 0 when absent, so check hasUpdatedAt when 0 and missing must be told apart.
     */
    @Override
    public int getUpdatedAt() {
      return this.updatedAt;
    }

    /**
     * Returns the internal list itself: an unmodifiable wrapper from parsing or buildPartial, or
     * the shared empty list, so callers cannot change the message through it.
     */
    @Override
    public List<ChromaCalibration> getCalibrationsList() {
      return this.calibrations;
    }

    /**
     * Same list object as getCalibrationsList, typed for the read-only OrBuilder interface.
     */
    @Override
    public List<? extends ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList() {
      return this.calibrations;
    }

    @Override
    public int getCalibrationsCount() {
      return this.calibrations.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count minus 1, as the underlying
     * list does.
     */
    @Override
    public ChromaCalibration getCalibrations(final int index) {
      return this.calibrations.get(index);
    }

    @Override
    public ChromaCalibrationOrBuilder getCalibrationsOrBuilder(final int index) {
      return this.calibrations.get(index);
    }

    /**
     * Defaults shared by the default instance and by the start of parsing; the empty list is the
     * immutable Collections singleton, so parsing must replace it before adding.
     */
    private void initFields() {
      this.serial = "";
      this.chromaModel = "";
      this.updatedAt = 0;
      this.calibrations = Collections.emptyList();
    }

    /**
     * No field here needs validation, so the first call records 1 and returns true; the byte is
     * never set to 0, which means build and the parsers never reject this message as
     * uninitialized.
     */
    @Override
    public final boolean isInitialized() {
      final byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      this.memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Fields are written in ascending field-number order, then the unknown fields.
     * getSerializedSize runs first so this message and every nested one has its size cached, which
     * writeMessage needs for the length prefix.
     */
    @Override
    public void writeTo(final CodedOutputStream output)
        throws IOException {
      this.getSerializedSize();
      // Only fields with their presence bit are written; an unset serial is omitted entirely
      // rather than written as an empty string.
      if ((this.bitField0 & 0x00000001) == 0x00000001) {
        output.writeBytes(1, this.getSerialBytes());
      }
      if ((this.bitField0 & 0x00000002) == 0x00000002) {
        output.writeBytes(2, this.getChromaModelBytes());
      }
      if ((this.bitField0 & 0x00000004) == 0x00000004) {
        output.writeInt32(3, this.updatedAt);
      }
      // Each calibration becomes its own tag-5 record with a length prefix; an empty list writes
      // nothing.
      for (int i = 0; i < this.calibrations.size(); i++) {
        output.writeMessage(5, this.calibrations.get(i));
      }
      this.getUnknownFields().writeTo(output);
    }

    /**
     * Sum of the encoded sizes of present fields, nested calibrations and unknown fields, computed
     * once. Example: serial "AB" costs 1 tag + 1 length + 2 bytes = 4, and updatedAt 300 costs 1
     * tag + 2 varint bytes = 3, so the total is 7; a negative int32 takes 10 varint bytes.
     */
    @Override
    public int getSerializedSize() {
      final int size = this.memoizedSerializedSize;
      if (size != -1) {
        return size;
      }

      // This local shadows the cache field and is stored into it only when the sum is complete.
      int memoizedSerializedSize = 0;
      if ((this.bitField0 & 0x00000001) == 0x00000001) {
        memoizedSerializedSize += CodedOutputStream
            .computeBytesSize(1, this.getSerialBytes());
      }
      if ((this.bitField0 & 0x00000002) == 0x00000002) {
        memoizedSerializedSize += CodedOutputStream
            .computeBytesSize(2, this.getChromaModelBytes());
      }
      if ((this.bitField0 & 0x00000004) == 0x00000004) {
        memoizedSerializedSize += CodedOutputStream
            .computeInt32Size(3, this.updatedAt);
      }
      for (int i = 0; i < this.calibrations.size(); i++) {
        // computeMessageSize asks the nested calibration for its own size, which caches that size
        // inside the calibration for the later writeTo.
        memoizedSerializedSize += CodedOutputStream
            .computeMessageSize(5, this.calibrations.get(i));
      }
      memoizedSerializedSize += this.getUnknownFields().getSerializedSize();
      this.memoizedSerializedSize = memoizedSerializedSize;
      return memoizedSerializedSize;
    }

    /**
     * Java serialization substitutes the superclass's replacement object, which carries the
     * message in encoded form, instead of writing these fields.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Tags read but not recognized; empty for messages made by a builder unless its merge methods
     * brought some in.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    @Override
    public InternalChromaDeviceMessage.ChromaDevice getDefaultInstanceForType() {
      return InternalChromaDeviceMessage.ChromaDevice.defaultInstance;
    }

    /**
     * Binds the shared accessor table to this class and its Builder on first call; reflective
     * getField and setField access goes through it.
     */
    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return InternalChromaDeviceMessage.chromaDeviceAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.class,
          InternalChromaDeviceMessage.ChromaDevice.Builder.class
      );
    }

    @Override
    public InternalChromaDeviceMessage.ChromaDevice.Builder newBuilderForType() {
      return InternalChromaDeviceMessage.ChromaDevice.newBuilder();
    }

    /**
     * Used when this message sits inside a parent builder, so edits to the returned builder notify
     * the parent.
     */
    @Override
    protected InternalChromaDeviceMessage.ChromaDevice.Builder newBuilderForType(
        final BuilderParent parent) {
      return new InternalChromaDeviceMessage.ChromaDevice.Builder(parent);
    }

    /**
     * Builder pre-filled with this message's present fields; the message itself stays unchanged.
     */
    @Override
    public InternalChromaDeviceMessage.ChromaDevice.Builder toBuilder() {
      return InternalChromaDeviceMessage.ChromaDevice.newBuilder(this);
    }

    /**
     * Immutable message for one calibration: three strings, an int priority and an optional nested
     * ChromaBatch, each with its own presence bit.
     */
    public static final class ChromaCalibration extends GeneratedMessage implements
        ChromaCalibrationOrBuilder   {
      /**
       * Tags in the parse switch follow from these numbers: priority 2 as a varint gives tag 16,
       * batch 5 as length-delimited gives tag 42.
       */
      public static final int DATA_JSON_FIELD_NUMBER = 1;
      public static final int PRIORITY_FIELD_NUMBER = 2;
      public static final int CAL_COLOR_SET_NAME_FIELD_NUMBER = 3;
      public static final int CAL_COLOR_SET_REFERENCE_DATA_JSON_FIELD_NUMBER = 4;
      public static final int BATCH_FIELD_NUMBER = 5;
      /**
       * Every static parse method of this class goes through this parser, and the ChromaDevice
       * parser uses it for each tag-42 record.
       */
      public static Parser<ChromaCalibration> PARSER = new AbstractParser<ChromaCalibration>() {
        @Override
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration parsePartialFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          return new InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration(input, extensionRegistry);
        }
      };
      /**
       * Shared empty calibration; its batch is ChromaBatch's default instance, not null.
       */
      private static final ChromaCalibration defaultInstance;

      static {
        defaultInstance = new ChromaCalibration(true);
        defaultInstance.initFields();
      }

      private final UnknownFieldSet unknownFields;
      /**
       * Presence bits: 0x1 dataJson, 0x2 priority, 0x4 calColorSetName, 0x8
       * calColorSetReferenceDataJson, 0x10 batch.
       */
      private int bitField0;
      // optional string data_json = 1;
      private Object dataJson;
      // optional int32 priority = 2;
      private int priority;
      // optional string cal_color_set_name = 3;
      private Object calColorSetName;
      // optional string cal_color_set_reference_data_json = 4;
      private Object calColorSetReferenceDataJson;
      // optional .ChromaDeviceProto.ChromaDevice.ChromaBatch batch = 5;
      private ChromaBatch batch;
      /**
       * -1 not yet computed; otherwise the cached isInitialized result.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * -1 until getSerializedSize first runs; includes the nested batch size when bit 0x10 is
       * set.
       */
      private int memoizedSerializedSize = -1;

      // Use ChromaCalibration.newBuilder() to construct.
      private ChromaCalibration(final GeneratedMessage.Builder<?> builder) {
        // Field values are copied in afterward by this class's Builder.buildPartial.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }

      private ChromaCalibration(final boolean noInit) {
        // Only for the default instance; initFields runs right after in the static block.
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }

      /**
       * Parses one calibration, filling fields and presence bits per tag until readTag returns 0.
       */
      private ChromaCalibration(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Sets the string defaults and the default batch so any field missing from the input reads
        // as a default value.
        this.initFields();
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default:
                if (!this.parseUnknownField(input, unknownFields,
                    extensionRegistry, tag)) {
                  done = true;
                }
                break;
              // Tag 10 is field 1 with wire type 2; the bytes stay undecoded until getDataJson.
              case 10:
                this.bitField0 |= 0x00000001;
                this.dataJson = input.readBytes();
                break;
              // Tag 16 is field 2 with wire type 0; a later occurrence overwrites an earlier one.
              case 16:
                this.bitField0 |= 0x00000002;
                this.priority = input.readInt32();
                break;
              // Tag 26 is field 3 with wire type 2.
              case 26:
                this.bitField0 |= 0x00000004;
                this.calColorSetName = input.readBytes();
                break;
              // Tag 34 is field 4 with wire type 2.
              case 34:
                this.bitField0 |= 0x00000008;
                this.calColorSetReferenceDataJson = input.readBytes();
                break;
              // Tag 42 is field 5, the nested batch. A second occurrence is merged into the first
              // rather than replacing it: if the first batch had batch_number 3 and one method and
              // the second has two methods and no number, the result keeps 3 and has three
              // methods.
              case 42: {
                ChromaBatch.Builder subBuilder = null;
                // Bit 0x10 already set means a batch was read earlier in this same input, so it is
                // turned into a builder to merge into.
                if ((this.bitField0 & 0x00000010) == 0x00000010) {
                  subBuilder = this.batch.toBuilder();
                }
                this.batch = input.readMessage(ChromaBatch.PARSER, extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(this.batch);
                  // buildPartial is used because the merged batch comes from parsed data and needs
                  // no further check here.
                  this.batch = subBuilder.buildPartial();
                }
                // Set after reading so the check above sees only earlier occurrences.
                this.bitField0 |= 0x00000010;
                break;
              }
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          // Keeps what was read so far on the exception for callers that merge partial results.
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Runs whether parsing finished or failed, so the unknown fields are built in both
          // cases.
          this.unknownFields = unknownFields.build();
          this.makeExtensionsImmutable();
        }
      }

      public static Descriptors.Descriptor getDescriptor() {
        return chromaCalibrationDescriptor;
      }

      /**
       * The same shared object on every call.
       */
      public static ChromaCalibration getDefaultInstance() {
        return defaultInstance;
      }

      public static InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder newBuilder() {
        return InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder.create();
      }

      public static InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder newBuilder(
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration prototype) {
        // Copies only the present fields of the prototype, including a merged copy of its batch.
        return InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.newBuilder().mergeFrom(prototype);
      }

      /**
       * Reads a varint length prefix, then one calibration of that length.
       */
      public static ChromaCalibration parseDelimitedFrom(final InputStream input)
          throws IOException {
        return ChromaCalibration.PARSER.parseDelimitedFrom(input);
      }

      public static ChromaCalibration parseDelimitedFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaCalibration.PARSER.parseDelimitedFrom(input, extensionRegistry);
      }

      /**
       * Treats the whole ByteString as one calibration; malformed bytes raise
       * InvalidProtocolBufferException.
       */
      public static ChromaCalibration parseFrom(final ByteString data)
          throws InvalidProtocolBufferException {
        return ChromaCalibration.PARSER.parseFrom(data);
      }

      public static ChromaCalibration parseFrom(final ByteString data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return ChromaCalibration.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Reads until the stream or its current limit ends.
       */
      public static ChromaCalibration parseFrom(final CodedInputStream input) throws IOException {
        return ChromaCalibration.PARSER.parseFrom(input);
      }

      public static ChromaCalibration parseFrom(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaCalibration.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * Consumes the whole stream as one message.
       */
      public static ChromaCalibration parseFrom(final InputStream input) throws IOException {
        return ChromaCalibration.PARSER.parseFrom(input);
      }

      public static ChromaCalibration parseFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaCalibration.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * Parses the full array as one calibration.
       */
      public static ChromaCalibration parseFrom(final byte[] data)
          throws InvalidProtocolBufferException {
        return ChromaCalibration.PARSER.parseFrom(data);
      }

      public static ChromaCalibration parseFrom(final byte[] data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return ChromaCalibration.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Used by library code, for example RepeatedFieldBuilder and the nested readMessage calls,
       * to parse more of this type.
       */
      @Override
      public Parser<ChromaCalibration> getParserForType() {
        return ChromaCalibration.PARSER;
      }

      /**
       * True only when field 1 was read or set, even if its value is the empty string.
       */
      @Override
      public boolean hasDataJson() {
        return (this.bitField0 & 0x00000001) == 0x00000001;
      }

      /**
       * Lazy UTF-8 decode with caching when valid, the same scheme as ChromaDevice.getSerial.
       */
      @Override
      public String getDataJson() {
        final Object ref = this.dataJson;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.dataJson = s;
          }
          return s;
        }
      }

      /**
       * Encodes once and caches the bytes for writeTo and getSerializedSize.
       */
      @Override
      public ByteString getDataJsonBytes() {
        final Object ref = this.dataJson;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.dataJson = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x2 lets a priority of 0 that was actually set be told apart from an absent one.
       */
      @Override
      public boolean hasPriority() {
        return (this.bitField0 & 0x00000002) == 0x00000002;
      }

      /**
       * Returns 0 when absent; check hasPriority first when that matters.
       */
      @Override
      public int getPriority() {
        return this.priority;
      }

      @Override
      public boolean hasCalColorSetName() {
        return (this.bitField0 & 0x00000004) == 0x00000004;
      }

      /**
       * Decoded and cached on first call as with the other string getters.
       */
      @Override
      public String getCalColorSetName() {
        final Object ref = this.calColorSetName;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.calColorSetName = s;
          }
          return s;
        }
      }

      /**
       * Field 3 bytes, cached for writing.
       */
      @Override
      public ByteString getCalColorSetNameBytes() {
        final Object ref = this.calColorSetName;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.calColorSetName = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x8 presence for field 4.
       */
      @Override
      public boolean hasCalColorSetReferenceDataJson() {
        return (this.bitField0 & 0x00000008) == 0x00000008;
      }

      /**
       * Same lazy decoding as the other string fields of this message.
       */
      @Override
      public String getCalColorSetReferenceDataJson() {
        final Object ref = this.calColorSetReferenceDataJson;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.calColorSetReferenceDataJson = s;
          }
          return s;
        }
      }

      /**
       * Field 4 bytes, cached for writing.
       */
      @Override
      public ByteString getCalColorSetReferenceDataJsonBytes() {
        final Object ref = this.calColorSetReferenceDataJson;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.calColorSetReferenceDataJson = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x10; getBatch still returns a usable empty batch when this is false.
       */
      @Override
      public boolean hasBatch() {
        return (this.bitField0 & 0x00000010) == 0x00000010;
      }

      /**
       * Returns the shared default ChromaBatch rather than null when no batch was read or set.
       */
      @Override
      public ChromaBatch getBatch() {
        return this.batch;
      }

      /**
       * Same object as getBatch, typed as the read-only interface.
       */
      @Override
      public ChromaBatchOrBuilder getBatchOrBuilder() {
        return this.batch;
      }

      /**
       * Defaults for the default instance and for the start of parsing; the batch default is
       * ChromaBatch's shared empty instance.
       */
      private void initFields() {
        this.dataJson = "";
        this.priority = 0;
        this.calColorSetName = "";
        this.calColorSetReferenceDataJson = "";
        this.batch = ChromaBatch.getDefaultInstance();
      }

      /**
       * Nothing is validated, so the first call records 1 and every call returns true.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }

        this.memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes fields 1 to 5 in order, then unknown fields; the getSerializedSize call first
       * caches the batch's size for its length prefix.
       */
      @Override
      public void writeTo(final CodedOutputStream output)
          throws IOException {
        this.getSerializedSize();
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          output.writeBytes(1, this.getDataJsonBytes());
        }
        if ((this.bitField0 & 0x00000002) == 0x00000002) {
          output.writeInt32(2, this.priority);
        }
        if ((this.bitField0 & 0x00000004) == 0x00000004) {
          output.writeBytes(3, this.getCalColorSetNameBytes());
        }
        if ((this.bitField0 & 0x00000008) == 0x00000008) {
          output.writeBytes(4, this.getCalColorSetReferenceDataJsonBytes());
        }
        // The batch is written only when its bit is set, so the default batch held by an unset
        // field produces no bytes.
        if ((this.bitField0 & 0x00000010) == 0x00000010) {
          output.writeMessage(5, this.batch);
        }
        this.getUnknownFields().writeTo(output);
      }

      /**
       * Computed once and cached. Example: priority 5 alone costs 1 tag + 1 varint byte = 2;
       * adding an empty batch adds 1 tag + 1 zero length byte = 2, for 4 in total.
       */
      @Override
      public int getSerializedSize() {
        final int size = this.memoizedSerializedSize;
        if (size != -1) {
          return size;
        }

        int memoizedSerializedSize = 0;
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(1, this.getDataJsonBytes());
        }
        if ((this.bitField0 & 0x00000002) == 0x00000002) {
          memoizedSerializedSize += CodedOutputStream
              .computeInt32Size(2, this.priority);
        }
        if ((this.bitField0 & 0x00000004) == 0x00000004) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(3, this.getCalColorSetNameBytes());
        }
        if ((this.bitField0 & 0x00000008) == 0x00000008) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(4, this.getCalColorSetReferenceDataJsonBytes());
        }
        if ((this.bitField0 & 0x00000010) == 0x00000010) {
          memoizedSerializedSize += CodedOutputStream
              .computeMessageSize(5, this.batch);
        }
        memoizedSerializedSize += this.getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = memoizedSerializedSize;
        return memoizedSerializedSize;
      }

      /**
       * Java serialization writes the superclass's encoded replacement instead of these fields.
       */
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }

      /**
       * Unrecognized tags from parsing, re-emitted by writeTo.
       */
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }

      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getDefaultInstanceForType() {
        return ChromaCalibration.defaultInstance;
      }

      /**
       * Binds the shared calibration accessor table to this class and its Builder on first use.
       */
      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return InternalChromaDeviceMessage.chromaCalibrationAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.class,
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder.class
        );
      }

      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder newBuilderForType() {
        return ChromaCalibration.newBuilder();
      }

      /**
       * Builder wired to a parent so its changes notify that parent; used when this calibration is
       * edited through the device builder.
       */
      @Override
      protected InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder newBuilderForType(
          final BuilderParent parent) {
        return new InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder(parent);
      }

      /**
       * Builder starting with this calibration's present fields.
       */
      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder toBuilder() {
        return ChromaCalibration.newBuilder(this);
      }

      /**
       * Mutable counterpart of ChromaCalibration. The batch is kept either as a plain message in
       * batch or, once getBatchFieldBuilder has run, inside batchBuilder_; from then on batch is
       * null and every batch method must go through batchBuilder_.
       */
      public static final class Builder extends GeneratedMessage.Builder<Builder>
          implements InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder {
        /**
         * Same presence bits as the message: 0x1 dataJson, 0x2 priority, 0x4 calColorSetName, 0x8
         * calColorSetReferenceDataJson, 0x10 batch.
         */
        private int bitField0;
        // optional string data_json = 1;
        private Object dataJson = "";
        // optional int32 priority = 2;
        private int priority;
        // optional string cal_color_set_name = 3;
        private Object calColorSetName = "";
        // optional string cal_color_set_reference_data_json = 4;
        private Object calColorSetReferenceDataJson = "";
        // optional .ChromaDeviceProto.ChromaDevice.ChromaBatch batch = 5;
        private ChromaBatch batch = ChromaBatch.getDefaultInstance();
        /**
         * Null until a nested builder is requested; once created it owns the batch value for the
         * rest of this builder's life.
         */
        private SingleFieldBuilder<ChromaBatch, ChromaBatch.Builder, ChromaBatchOrBuilder> batchBuilder_;

        // Construct using
        // InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.newBuilder()
        private Builder() {
          // With the library-wide alwaysUseFieldBuilders flag set, the nested batch builder is
          // created right away instead of on demand.
          this.maybeForceBuilderInitialization();
        }

        private Builder(final BuilderParent parent) {
          // The parent is notified through onChanged whenever this builder changes, so a
          // containing device builder knows to rebuild.
          super(parent);
          this.maybeForceBuilderInitialization();
        }

        /**
         * Only entry point for a standalone builder; newBuilder calls it.
         */
        private static InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder create() {
          return new InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder();
        }

        public static Descriptors.Descriptor getDescriptor() {
          return chromaCalibrationDescriptor;
        }

        /**
         * Resets every field and presence bit. A nested batch builder, if present, is cleared in
         * place rather than dropped, so anything holding it stays attached.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clear() {
          super.clear();
          this.dataJson = "";
          this.bitField0 &= ~0x00000001;
          this.priority = 0;
          this.bitField0 &= ~0x00000002;
          this.calColorSetName = "";
          this.bitField0 &= ~0x00000004;
          this.calColorSetReferenceDataJson = "";
          this.bitField0 &= ~0x00000008;
          if (this.batchBuilder_ == null) {
            this.batch = ChromaBatch.getDefaultInstance();
          } else {
            this.batchBuilder_.clear();
          }
          this.bitField0 &= ~0x00000010;
          return this;
        }

        /**
         * Snapshots the current state with buildPartial and merges it into a fresh builder, so the
         * copy shares immutable values but no nested builder.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clone() {
          return InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder.create().mergeFrom(this.buildPartial());
        }

        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getDefaultInstanceForType() {
          return InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.getDefaultInstance();
        }

        /**
         * buildPartial followed by isInitialized, which always returns true here, so this never
         * throws the uninitialized exception.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration build() {
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration result = this.buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Copies each presence bit and value into the new message; values are copied even when the
         * bit is clear because they then hold defaults. onBuilt marks the builder clean so its
         * next change notifies a parent again.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration buildPartial() {
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration result = new InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration(this);
          int to_bitField0_ = 0;
          final int from_bitField0_ = this.bitField0;
          if ((from_bitField0_ & 0x00000001) == 0x00000001) {
            to_bitField0_ |= 0x00000001;
          }
          result.dataJson = this.dataJson;
          if ((from_bitField0_ & 0x00000002) == 0x00000002) {
            to_bitField0_ |= 0x00000002;
          }
          result.priority = this.priority;
          if ((from_bitField0_ & 0x00000004) == 0x00000004) {
            to_bitField0_ |= 0x00000004;
          }
          result.calColorSetName = this.calColorSetName;
          if ((from_bitField0_ & 0x00000008) == 0x00000008) {
            to_bitField0_ |= 0x00000008;
          }
          result.calColorSetReferenceDataJson = this.calColorSetReferenceDataJson;
          if ((from_bitField0_ & 0x00000010) == 0x00000010) {
            to_bitField0_ |= 0x00000010;
          }
          // Without a nested builder the current batch message is shared directly; with one, its
          // build produces the message.
          if (this.batchBuilder_ == null) {
            result.batch = this.batch;
          } else {
            result.batch = this.batchBuilder_.build();
          }
          result.bitField0 = to_bitField0_;
          this.onBuilt();
          return result;
        }

        /**
         * A calibration takes the typed fast path below; any other Message type goes to the
         * superclass, which merges field by field through descriptors.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder mergeFrom(
            final Message other) {
          if (other instanceof InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration) {
            return this.mergeFrom((InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Copies only the fields other has set: strings and priority overwrite, the batch is
         * merged recursively through mergeBatch, and unknown fields are appended. Merging the
         * default instance returns at once.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder mergeFrom(
            final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration other) {
          if (other == InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.getDefaultInstance()) {
            return this;
          }
          if (other.hasDataJson()) {
            this.bitField0 |= 0x00000001;
            // The value is copied in whatever form other holds, String or ByteString, which avoids
            // decoding or encoding here.
            this.dataJson = other.dataJson;
            this.onChanged();
          }
          if (other.hasPriority()) {
            this.setPriority(other.getPriority());
          }
          if (other.hasCalColorSetName()) {
            this.bitField0 |= 0x00000004;
            this.calColorSetName = other.calColorSetName;
            this.onChanged();
          }
          if (other.hasCalColorSetReferenceDataJson()) {
            this.bitField0 |= 0x00000008;
            this.calColorSetReferenceDataJson = other.calColorSetReferenceDataJson;
            this.onChanged();
          }
          if (other.hasBatch()) {
            // Merges into the existing batch instead of replacing it, so a batch number already
            // here survives when other's batch omits it.
            this.mergeBatch(other.getBatch());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }

        /**
         * No field is required, so a builder is always ready to build.
         */
        @Override
        public boolean isInitialized() {
          return true;
        }

        /**
         * Parses a calibration from the stream and merges it in; if parsing fails, the fields read
         * before the error are merged anyway and the exception is rethrown.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder mergeFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws IOException {
          InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration parsedMessage = null;
          try {
            parsedMessage = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              this.mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        /**
         * Reflects setDataJson, setDataJsonBytes, mergeFrom or clearDataJson, not whether the
         * value is empty.
         */
        @Override
        public boolean hasDataJson() {
          return (this.bitField0 & 0x00000001) == 0x00000001;
        }

        /**
         * Same lazy decoding as the message getter, with the branches written in reverse order.
         */
        @Override
        public String getDataJson() {
          final Object ref = this.dataJson;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.dataJson = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Encodes once and caches, so buildPartial hands bytes to the message that writeTo can use
         * directly.
         */
        @Override
        public ByteString getDataJsonBytes() {
          final Object ref = this.dataJson;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.dataJson = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected here because the message getters cast the field without a null check.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setDataJson(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000001;
          this.dataJson = value;
          this.onChanged();
          return this;
        }

        /**
         * Resets to the default instance's value, the empty string, and clears presence so the
         * field is omitted on write.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clearDataJson() {
          this.bitField0 &= ~0x00000001;
          this.dataJson = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.getDefaultInstance().getDataJson();
          this.onChanged();
          return this;
        }

        /**
         * Stores the bytes without checking UTF-8; invalid bytes make getDataJson return a decoded
         * string that no longer matches the bytes.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setDataJsonBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000001;
          this.dataJson = value;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x2 tracks whether priority was set through setPriority or a merge.
         */
        @Override
        public boolean hasPriority() {
          return (this.bitField0 & 0x00000002) == 0x00000002;
        }

        @Override
        public int getPriority() {
          return this.priority;
        }

        /**
         * Sets presence even for 0, so setPriority(0) still writes field 2 as 2 bytes, while an
         * untouched priority writes nothing.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setPriority(
            final int value) {
          this.bitField0 |= 0x00000002;
          this.priority = value;
          this.onChanged();
          return this;
        }

        /**
         * Returns priority to 0 and clears presence so it is omitted on write.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clearPriority() {
          this.bitField0 &= ~0x00000002;
          this.priority = 0;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x4 for the color set name.
         */
        @Override
        public boolean hasCalColorSetName() {
          return (this.bitField0 & 0x00000004) == 0x00000004;
        }

        /**
         * Decoded lazily and cached when the bytes are valid UTF-8.
         */
        @Override
        public String getCalColorSetName() {
          final Object ref = this.calColorSetName;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.calColorSetName = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Bytes cached for buildPartial and writing.
         */
        @Override
        public ByteString getCalColorSetNameBytes() {
          final Object ref = this.calColorSetName;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.calColorSetName = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Rejects null for the same reason as setDataJson.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setCalColorSetName(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000004;
          this.calColorSetName = value;
          this.onChanged();
          return this;
        }

        /**
         * Resets to the default's empty string and drops presence.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clearCalColorSetName() {
          this.bitField0 &= ~0x00000004;
          this.calColorSetName = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.getDefaultInstance().getCalColorSetName();
          this.onChanged();
          return this;
        }

        /**
         * Stores raw bytes without UTF-8 validation, like setDataJsonBytes.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setCalColorSetNameBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000004;
          this.calColorSetName = value;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x8 for field 4.
         */
        @Override
        public boolean hasCalColorSetReferenceDataJson() {
          return (this.bitField0 & 0x00000008) == 0x00000008;
        }

        /**
         * Lazy decoding as for the other string fields.
         */
        @Override
        public String getCalColorSetReferenceDataJson() {
          final Object ref = this.calColorSetReferenceDataJson;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.calColorSetReferenceDataJson = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Bytes for field 4, cached after the first encoding.
         */
        @Override
        public ByteString getCalColorSetReferenceDataJsonBytes() {
          final Object ref = this.calColorSetReferenceDataJson;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.calColorSetReferenceDataJson = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected; the value is stored as given and encoded only when bytes are
         * requested.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setCalColorSetReferenceDataJson(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000008;
          this.calColorSetReferenceDataJson = value;
          this.onChanged();
          return this;
        }

        /**
         * Back to the empty default with presence cleared.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clearCalColorSetReferenceDataJson() {
          this.bitField0 &= ~0x00000008;
          this.calColorSetReferenceDataJson = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.getDefaultInstance().getCalColorSetReferenceDataJson();
          this.onChanged();
          return this;
        }

        /**
         * Unvalidated bytes, as with the other *Bytes setters.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setCalColorSetReferenceDataJsonBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000008;
          this.calColorSetReferenceDataJson = value;
          this.onChanged();
          return this;
        }

        /**
         * Also turns true through getBatchBuilder, even if nothing is set on the returned builder.
         */
        @Override
        public boolean hasBatch() {
          return (this.bitField0 & 0x00000010) == 0x00000010;
        }

        /**
         * With a nested builder, returns its current state as a message; otherwise the stored
         * batch, which starts as ChromaBatch's default instance.
         */
        @Override
        public ChromaBatch getBatch() {
          if (this.batchBuilder_ == null) {
            return this.batch;
          } else {
            return this.batchBuilder_.getMessage();
          }
        }

        /**
         * Replaces the batch outright, unlike mergeBatch; with no nested builder null is rejected
         * here, otherwise the value goes to the nested builder.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setBatch(
            final ChromaBatch value) {
          if (this.batchBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            this.batch = value;
            this.onChanged();
          } else {
            this.batchBuilder_.setMessage(value);
          }
          this.bitField0 |= 0x00000010;
          return this;
        }

        /**
         * The given builder is built right away, so later changes to it do not reach this
         * calibration.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder setBatch(
            final ChromaBatch.Builder builderForValue) {
          if (this.batchBuilder_ == null) {
            this.batch = builderForValue.build();
            this.onChanged();
          } else {
            this.batchBuilder_.setMessage(builderForValue.build());
          }
          this.bitField0 |= 0x00000010;
          return this;
        }

        /**
         * Merges field by field into an existing batch, but adopts value as-is when none is set
         * yet or the current one is the shared default. Example: current batch number 3 with one
         * method, value with two methods and no number, gives number 3 with three methods.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder mergeBatch(
            final ChromaBatch value) {
          if (this.batchBuilder_ == null) {
            if ((this.bitField0 & 0x00000010) == 0x00000010 &&
                this.batch != ChromaBatch.getDefaultInstance()) {
              this.batch =
                  ChromaBatch
                      .newBuilder(this.batch)
                      .mergeFrom(value)
                      .buildPartial();
            } else {
              this.batch = value;
            }
            this.onChanged();
          } else {
            this.batchBuilder_.mergeFrom(value);
          }
          this.bitField0 |= 0x00000010;
          return this;
        }

        /**
         * Restores the default batch (or clears the nested builder in place) and drops presence,
         * so no field 5 is written.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder clearBatch() {
          if (this.batchBuilder_ == null) {
            this.batch = ChromaBatch.getDefaultInstance();
            this.onChanged();
          } else {
            this.batchBuilder_.clear();
          }
          this.bitField0 &= ~0x00000010;
          return this;
        }

        /**
         * Sets presence before returning the nested builder, so even if it is never touched
         * hasBatch is true and an empty batch is written as 2 bytes (tag and zero length).
         */
        public ChromaBatch.Builder getBatchBuilder() {
          this.bitField0 |= 0x00000010;
          this.onChanged();
          return this.getBatchFieldBuilder().getBuilder();
        }

        /**
         * Reads from the nested builder when one exists, without building it; otherwise the stored
         * message.
         */
        @Override
        public ChromaBatchOrBuilder getBatchOrBuilder() {
          if (this.batchBuilder_ != null) {
            return this.batchBuilder_.getMessageOrBuilder();
          } else {
            return this.batch;
          }
        }

        /**
         * One-way switch into nested-builder mode: the current batch seeds the SingleFieldBuilder,
         * which gets this builder as parent for change notices, and the plain field is set to
         * null.
         */
        private SingleFieldBuilder<ChromaBatch, ChromaBatch.Builder, ChromaBatchOrBuilder> getBatchFieldBuilder() {
          if (this.batchBuilder_ == null) {
            this.batchBuilder_ = new SingleFieldBuilder<ChromaBatch, ChromaBatch.Builder, ChromaBatchOrBuilder>(
                this.getBatch(),
                this.getParentForChildren(),
                this.isClean());
            this.batch = null;
          }
          return this.batchBuilder_;
        }

        /**
         * Same descriptor as the message's static getDescriptor.
         */
        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return chromaCalibrationDescriptor;
        }

        /**
         * Shares the calibration accessor table with the message class; whichever side uses it
         * first binds it to both classes.
         */
        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return InternalChromaDeviceMessage.chromaCalibrationAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.class,
              InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder.class
          );
        }

        /**
         * Only creates the nested batch builder eagerly when the library flag asks for it;
         * otherwise it is created on first request.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
            this.getBatchFieldBuilder();
          }
        }

      }

    }

    /**
     * Mutable counterpart of ChromaDevice. The calibrations list lives either in calibrations or,
     * after getCalibrationsFieldBuilder has run, inside calibrationsBuilder_; every list method
     * checks which mode is active and must never touch calibrations once it is null.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder>
        implements InternalChromaDeviceMessage.ChromaDeviceOrBuilder {
      /**
       * Bits 0x1, 0x2 and 0x4 are presence for serial, chromaModel and updatedAt. Bit 0x8 is not
       * presence: it means calibrations is an ArrayList this builder owns and may change in place.
       */
      private int bitField0;
      // optional string serial = 1;
      private Object serial = "";
      // optional string chroma_model = 2;
      private Object chromaModel = "";
      // optional int32 updated_at = 3;
      private int updatedAt;
      // repeated .ChromaDeviceProto.ChromaDevice.ChromaCalibration calibrations = 5;
      private List<ChromaCalibration> calibrations = Collections.emptyList();
      /**
       * Null until a nested calibration builder is requested; after that it holds the list for the
       * rest of this builder's life.
       */
      private RepeatedFieldBuilder<ChromaCalibration, ChromaCalibration.Builder, ChromaCalibrationOrBuilder> calibrationsBuilder_;

      // Construct using InternalChromaDeviceMessage.ChromaDevice.newBuilder()
      private Builder() {
        // Creates the list builder right away only when the library flag alwaysUseFieldBuilders is
        // set.
        this.maybeForceBuilderInitialization();
      }

      private Builder(final BuilderParent parent) {
        // The parent receives change notices through onChanged.
        super(parent);
        this.maybeForceBuilderInitialization();
      }

      /**
       * Only way to get a standalone builder; used by newBuilder and clone.
       */
      private static InternalChromaDeviceMessage.ChromaDevice.Builder create() {
        return new InternalChromaDeviceMessage.ChromaDevice.Builder();
      }

      public static Descriptors.Descriptor getDescriptor() {
        return chromaDeviceDescriptor;
      }

      /**
       * Resets all fields; in list mode the shared immutable empty list is installed and the
       * ownership bit cleared, in builder mode the list builder is cleared in place.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clear() {
        super.clear();
        this.serial = "";
        this.bitField0 &= ~0x00000001;
        this.chromaModel = "";
        this.bitField0 &= ~0x00000002;
        this.updatedAt = 0;
        this.bitField0 &= ~0x00000004;
        if (this.calibrationsBuilder_ == null) {
          this.calibrations = Collections.emptyList();
          this.bitField0 &= ~0x00000008;
        } else {
          this.calibrationsBuilder_.clear();
        }
        return this;
      }

      /**
       * Snapshots through buildPartial into a fresh builder; the copy shares the immutable list
       * until one side changes it.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clone() {
        return InternalChromaDeviceMessage.ChromaDevice.Builder.create().mergeFrom(this.buildPartial());
      }

      public InternalChromaDeviceMessage.ChromaDevice getDefaultInstanceForType() {
        return InternalChromaDeviceMessage.ChromaDevice.getDefaultInstance();
      }

      /**
       * isInitialized always returns true for this message, so build and buildPartial give the
       * same result.
       */
      public InternalChromaDeviceMessage.ChromaDevice build() {
        final InternalChromaDeviceMessage.ChromaDevice result = this.buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies presence bits and values into a new message; scalar and string values are copied
       * even when unset, since they then hold defaults.
       */
      public InternalChromaDeviceMessage.ChromaDevice buildPartial() {
        final InternalChromaDeviceMessage.ChromaDevice result = new InternalChromaDeviceMessage.ChromaDevice(this);
        int to_bitField0_ = 0;
        final int from_bitField0_ = this.bitField0;
        if ((from_bitField0_ & 0x00000001) == 0x00000001) {
          to_bitField0_ |= 0x00000001;
        }
        result.serial = this.serial;
        if ((from_bitField0_ & 0x00000002) == 0x00000002) {
          to_bitField0_ |= 0x00000002;
        }
        result.chromaModel = this.chromaModel;
        if ((from_bitField0_ & 0x00000004) == 0x00000004) {
          to_bitField0_ |= 0x00000004;
        }
        result.updatedAt = this.updatedAt;
        // In list mode the owned list is wrapped read-only and the ownership bit cleared, so
        // builder and message share it and the next edit copies it. Example: add A, build gives
        // [A]; add B then copies, so the builder holds [A, B] while the built message stays [A].
        if (this.calibrationsBuilder_ == null) {
          if ((this.bitField0 & 0x00000008) == 0x00000008) {
            this.calibrations = Collections.unmodifiableList(this.calibrations);
            this.bitField0 &= ~0x00000008;
          }
          result.calibrations = this.calibrations;
        } else {
          // In builder mode the list builder produces the immutable list, building any nested
          // calibration builders.
          result.calibrations = this.calibrationsBuilder_.build();
        }
        result.bitField0 = to_bitField0_;
        // Marks this builder clean so its next change notifies a parent again.
        this.onBuilt();
        return result;
      }

      /**
       * A ChromaDevice takes the typed path below; other message types use the superclass's
       * descriptor-driven merge.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder mergeFrom(final Message other) {
        if (other instanceof InternalChromaDeviceMessage.ChromaDevice) {
          return this.mergeFrom((InternalChromaDeviceMessage.ChromaDevice) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Overwrites each string and the int that other has set, appends other's calibrations after
       * the existing ones and appends unknown fields. Merging the default instance changes
       * nothing.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder mergeFrom(
          final InternalChromaDeviceMessage.ChromaDevice other) {
        if (other == InternalChromaDeviceMessage.ChromaDevice.getDefaultInstance()) {
          return this;
        }
        if (other.hasSerial()) {
          this.bitField0 |= 0x00000001;
          // Copies whichever form other holds, String or ByteString, without converting it.
          this.serial = other.serial;
          this.onChanged();
        }
        if (other.hasChromaModel()) {
          this.bitField0 |= 0x00000002;
          this.chromaModel = other.chromaModel;
          this.onChanged();
        }
        if (other.hasUpdatedAt()) {
          this.setUpdatedAt(other.getUpdatedAt());
        }
        if (this.calibrationsBuilder_ == null) {
          // An empty other list leaves this one untouched and sends no change notice.
          if (!other.calibrations.isEmpty()) {
            if (this.calibrations.isEmpty()) {
              // With nothing here yet, other's list is shared directly; it is immutable, and
              // clearing the ownership bit makes the next edit copy it first.
              this.calibrations = other.calibrations;
              this.bitField0 &= ~0x00000008;
            } else {
              this.ensureCalibrationsIsMutable();
              this.calibrations.addAll(other.calibrations);
            }
            this.onChanged();
          }
        } else if (!other.calibrations.isEmpty()) {
          // An empty list builder is discarded so the other list can be shared without copying,
          // and is recreated at once only when the library flag forces builders.
          if (this.calibrationsBuilder_.isEmpty()) {
            this.calibrationsBuilder_.dispose();
            this.calibrationsBuilder_ = null;
            this.calibrations = other.calibrations;
            this.bitField0 &= ~0x00000008;
            this.calibrationsBuilder_ =
                GeneratedMessage.alwaysUseFieldBuilders ?
                    this.getCalibrationsFieldBuilder() : null;
          } else {
            // Otherwise other's calibrations are appended to the list builder one by one.
            this.calibrationsBuilder_.addAllMessages(other.calibrations);
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Nothing is required, so the builder is always ready to build.
       */
      @Override
      public boolean isInitialized() {
        return true;
      }

      /**
       * Parses one device from the stream and merges it; on failure the partial result is merged
       * before the exception is rethrown, so fields read before a truncation stay in the builder.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder mergeFrom(
          final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry) throws IOException {
        InternalChromaDeviceMessage.ChromaDevice parsedMessage = null;
        try {
          parsedMessage = InternalChromaDeviceMessage.ChromaDevice.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (final InvalidProtocolBufferException e) {
          parsedMessage = (InternalChromaDeviceMessage.ChromaDevice) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            this.mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Presence for serial, set by setSerial, setSerialBytes or a merge.
       */
      @Override
      public boolean hasSerial() {
        return (this.bitField0 & 0x00000001) == 0x00000001;
      }

      /**
       * Decodes stored bytes on demand and caches the String when the bytes are valid UTF-8.
       */
      @Override
      public String getSerial() {
        final Object ref = this.serial;
        if (!(ref instanceof String)) {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.serial = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }

      /**
       * Encodes a stored String once and keeps the bytes for buildPartial and writing.
       */
      @Override
      public ByteString getSerialBytes() {
        final Object ref = this.serial;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.serial = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Null is rejected because the getters cast the field without checking.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setSerial(final String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0 |= 0x00000001;
        this.serial = value;
        this.onChanged();
        return this;
      }

      /**
       * Puts back the default's empty string and clears presence, so serial is omitted on write.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clearSerial() {
        this.bitField0 &= ~0x00000001;
        this.serial = InternalChromaDeviceMessage.ChromaDevice.getDefaultInstance().getSerial();
        this.onChanged();
        return this;
      }

      /**
       * Stores bytes without UTF-8 validation; getSerial may then decode them to a string that
       * does not re-encode to the same bytes.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setSerialBytes(final ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0 |= 0x00000001;
        this.serial = value;
        this.onChanged();
        return this;
      }

      /**
       * Bit 0x2, the model string's presence.
       */
      @Override
      public boolean hasChromaModel() {
        return (this.bitField0 & 0x00000002) == 0x00000002;
      }

      /**
       * Lazy decode with caching, as in getSerial.
       */
      @Override
      public String getChromaModel() {
        final Object ref = this.chromaModel;
        if (!(ref instanceof String)) {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.chromaModel = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }

      /**
       * Bytes for field 2, cached after the first encoding.
       */
      @Override
      public ByteString getChromaModelBytes() {
        final Object ref = this.chromaModel;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.chromaModel = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Null is rejected; the String is stored as given.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setChromaModel(final String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0 |= 0x00000002;
        this.chromaModel = value;
        this.onChanged();
        return this;
      }

      /**
       * Empty default and cleared presence.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clearChromaModel() {
        this.bitField0 &= ~0x00000002;
        this.chromaModel = InternalChromaDeviceMessage.ChromaDevice.getDefaultInstance().getChromaModel();
        this.onChanged();
        return this;
      }

      /**
       * Raw bytes stored without UTF-8 checks.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setChromaModelBytes(
          final ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        this.bitField0 |= 0x00000002;
        this.chromaModel = value;
        this.onChanged();
        return this;
      }

      /**
       * Bit 0x4; setUpdatedAt(0) still sets it.
       */
      @Override
      public boolean hasUpdatedAt() {
        return (this.bitField0 & 0x00000004) == 0x00000004;
      }

      /**
       * Returns 0 when unset.
       */
      @Override
      public int getUpdatedAt() {
        return this.updatedAt;
      }

      /**
       * Sets presence even for 0, so the int is then written (2 bytes for 0: tag plus a single
       * varint byte).
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setUpdatedAt(final int value) {
        this.bitField0 |= 0x00000004;
        this.updatedAt = value;
        this.onChanged();
        return this;
      }

      /**
       * Back to 0 with presence cleared, so field 3 is omitted.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clearUpdatedAt() {
        this.bitField0 &= ~0x00000004;
        this.updatedAt = 0;
        this.onChanged();
        return this;
      }

      /**
       * Returns a read-only view of the current list, not a copy; in list mode it follows later
       * in-place edits but not a replacement made by copy-on-write.
       */
      @Override
      public List<ChromaCalibration> getCalibrationsList() {
        if (this.calibrationsBuilder_ == null) {
          return Collections.unmodifiableList(this.calibrations);
        } else {
          return this.calibrationsBuilder_.getMessageList();
        }
      }

      /**
       * Counts from whichever store is active, the plain list or the list builder.
       */
      @Override
      public int getCalibrationsCount() {
        if (this.calibrationsBuilder_ == null) {
          return this.calibrations.size();
        } else {
          return this.calibrationsBuilder_.getCount();
        }
      }

      /**
       * Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
       */
      @Override
      public ChromaCalibration getCalibrations(final int index) {
        if (this.calibrationsBuilder_ == null) {
          return this.calibrations.get(index);
        } else {
          return this.calibrationsBuilder_.getMessage(index);
        }
      }

      /**
       * Copies the list first if it is shared, then replaces the element; the index must already
       * exist.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setCalibrations(final int index,
          final ChromaCalibration value) {
        if (this.calibrationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.ensureCalibrationsIsMutable();
          this.calibrations.set(index, value);
          this.onChanged();
        } else {
          this.calibrationsBuilder_.setMessage(index, value);
        }
        return this;
      }

      /**
       * Builds the given builder immediately, so later edits to it are not seen here.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder setCalibrations(final int index,
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        if (this.calibrationsBuilder_ == null) {
          this.ensureCalibrationsIsMutable();
          this.calibrations.set(index, builderForValue.build());
          this.onChanged();
        } else {
          this.calibrationsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }

      /**
       * Appends after copying a shared list, as set does; null is rejected in list mode.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder addCalibrations(
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
        if (this.calibrationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.ensureCalibrationsIsMutable();
          this.calibrations.add(value);
          this.onChanged();
        } else {
          this.calibrationsBuilder_.addMessage(value);
        }
        return this;
      }

      /**
       * Inserts at an index from 0 to count inclusive, shifting later elements up by one.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder addCalibrations(final int index,
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
        if (this.calibrationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.ensureCalibrationsIsMutable();
          this.calibrations.add(index, value);
          this.onChanged();
        } else {
          this.calibrationsBuilder_.addMessage(index, value);
        }
        return this;
      }

      /**
       * Appends a snapshot built from the given builder.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder addCalibrations(
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        if (this.calibrationsBuilder_ == null) {
          this.ensureCalibrationsIsMutable();
          this.calibrations.add(builderForValue.build());
          this.onChanged();
        } else {
          this.calibrationsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }

      /**
       * Inserts a built snapshot at the given index.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder addCalibrations(final int index,
          final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        if (this.calibrationsBuilder_ == null) {
          this.ensureCalibrationsIsMutable();
          this.calibrations.add(index, builderForValue.build());
          this.onChanged();
        } else {
          this.calibrationsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }

      /**
       * Makes the list owned, then appends every element of values in iteration order.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder addAllCalibrations(
          final Iterable<? extends InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> values) {
        if (this.calibrationsBuilder_ == null) {
          this.ensureCalibrationsIsMutable();
          AbstractMessageLite.Builder.addAll(values, this.calibrations);
          this.onChanged();
        } else {
          this.calibrationsBuilder_.addAllMessages(values);
        }
        return this;
      }

      /**
       * Installs the shared immutable empty list and drops ownership, so a later add allocates a
       * new ArrayList.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder clearCalibrations() {
        if (this.calibrationsBuilder_ == null) {
          this.calibrations = Collections.emptyList();
          this.bitField0 &= ~0x00000008;
          this.onChanged();
        } else {
          this.calibrationsBuilder_.clear();
        }
        return this;
      }

      /**
       * Copies a shared list before removing, so a previously built message keeps its element.
       */
      public InternalChromaDeviceMessage.ChromaDevice.Builder removeCalibrations(final int index) {
        if (this.calibrationsBuilder_ == null) {
          this.ensureCalibrationsIsMutable();
          this.calibrations.remove(index);
          this.onChanged();
        } else {
          this.calibrationsBuilder_.remove(index);
        }
        return this;
      }

      /**
       * Switches to list-builder mode for good and returns a nested builder for that element;
       * edits to it appear in the next build.
       */
      public ChromaCalibration.Builder getCalibrationsBuilder(final int index) {
        return this.getCalibrationsFieldBuilder().getBuilder(index);
      }

      /**
       * Reads from the list builder without building the element when one is active.
       */
      @Override
      public ChromaCalibrationOrBuilder getCalibrationsOrBuilder(final int index) {
        if (this.calibrationsBuilder_ == null) {
          return this.calibrations.get(index);
        } else {
          return this.calibrationsBuilder_.getMessageOrBuilder(index);
        }
      }

      /**
       * In builder mode the elements may be live nested builders; otherwise a read-only view of
       * the plain list.
       */
      @Override
      public List<? extends ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList() {
        if (this.calibrationsBuilder_ != null) {
          return this.calibrationsBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(this.calibrations);
        }
      }

      /**
       * Appends a default calibration and returns its nested builder; the element counts even if
       * untouched and is written as an empty record of 2 bytes.
       */
      public ChromaCalibration.Builder addCalibrationsBuilder() {
        return this.getCalibrationsFieldBuilder().addBuilder(
            ChromaCalibration.getDefaultInstance());
      }

      /**
       * Inserts a default calibration at index and returns its builder.
       */
      public ChromaCalibration.Builder addCalibrationsBuilder(final int index) {
        return this.getCalibrationsFieldBuilder().addBuilder(
            index, ChromaCalibration.getDefaultInstance());
      }

      /**
       * Builders for every element, created on demand by the list builder.
       */
      public List<ChromaCalibration.Builder> getCalibrationsBuilderList() {
        return this.getCalibrationsFieldBuilder().getBuilderList();
      }

      /**
       * Hands the current list to a RepeatedFieldBuilder, passing the ownership bit so it knows
       * whether it may change that list in place or must copy it first, then sets calibrations to
       * null.
       */
      private RepeatedFieldBuilder<ChromaCalibration, ChromaCalibration.Builder, ChromaCalibrationOrBuilder> getCalibrationsFieldBuilder() {
        if (this.calibrationsBuilder_ == null) {
          this.calibrationsBuilder_ = new RepeatedFieldBuilder<ChromaCalibration, ChromaCalibration.Builder, ChromaCalibrationOrBuilder>(this.calibrations,
              (this.bitField0 & 0x00000008) == 0x00000008,
              this.getParentForChildren(),
              this.isClean());
          this.calibrations = null;
        }
        return this.calibrationsBuilder_;
      }

      /**
       * Copy-on-write step: a shared or immutable list is copied into a new ArrayList and
       * ownership is recorded in bit 0x8; an already owned list is left as is.
       */
      private void ensureCalibrationsIsMutable() {
        if ((this.bitField0 & 0x00000008) != 0x00000008) {
          this.calibrations = new ArrayList<ChromaCalibration>(this.calibrations);
          this.bitField0 |= 0x00000008;
        }
      }

      /**
       * Same descriptor as ChromaDevice.getDescriptor.
       */
      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return InternalChromaDeviceMessage.chromaDeviceDescriptor;
      }

      /**
       * Uses the same table as the message class, bound to both classes on first use.
       */
      @Override
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return InternalChromaDeviceMessage.chromaDeviceAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.class,
            InternalChromaDeviceMessage.ChromaDevice.Builder.class
        );
      }

      /**
       * Eagerly enters list-builder mode only when the library flag requires it.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          this.getCalibrationsFieldBuilder();
        }
      }

    }

    /**
     * Immutable message for a batch: an optional int number and an ordered list of
     * AdjustmentMethod entries.
     */
    public static final class ChromaBatch extends GeneratedMessage implements ChromaBatchOrBuilder  {
      /**
       * Field 1 as a varint gives tag 8; field 2 as length-delimited gives tag 18.
       */
      public static final int BATCH_NUMBER_FIELD_NUMBER = 1;
      public static final int ADJUSTMENT_METHODS_FIELD_NUMBER = 2;
      /**
       * Used by the static parse methods and by the calibration parser for its tag-42 records.
       */
      public static Parser<ChromaBatch> PARSER = new AbstractParser<ChromaBatch>() {
        @Override
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch parsePartialFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          return new InternalChromaDeviceMessage.ChromaDevice.ChromaBatch(input, extensionRegistry);
        }
      };
      /**
       * Shared empty batch with number 0, an empty list and no presence bit; ChromaCalibration
       * uses it as the value of an unset batch.
       */
      private static final ChromaBatch defaultInstance;

      static {
        defaultInstance = new ChromaBatch(true);
        defaultInstance.initFields();
      }

      private final UnknownFieldSet unknownFields;
      /**
       * Only bit 0x1 (batchNumber) is used; the list has no presence bit.
       */
      private int bitField0;
      // optional int32 batch_number = 1;
      private int batchNumber;
      // repeated .ChromaDeviceProto.ChromaDevice.AdjustmentMethod adjustment_methods = 2;
      private List<AdjustmentMethod> adjustmentMethods;
      /**
       * -1 until computed, then the cached isInitialized result.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * -1 until getSerializedSize runs; then the cached byte count.
       */
      private int memoizedSerializedSize = -1;

      // Use ChromaBatch.newBuilder() to construct.
      private ChromaBatch(final GeneratedMessage.Builder<?> builder) {
        // The Builder's buildPartial fills the fields after this constructor.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }

      private ChromaBatch(final boolean noInit) {
        // Reserved for the default instance, whose fields initFields fills in afterward.
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }

      /**
       * Parses one batch until readTag returns 0; each tag-18 record appends one adjustment method
       * in wire order.
       */
      private ChromaBatch(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Defaults first, so a missing number reads as 0 and a missing list as empty.
        this.initFields();
        // Local bit 0x2 records whether adjustmentMethods already points at a fresh ArrayList
        // rather than the shared empty list.
        int mutable_bitField0_ = 0;
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default:
                if (!this.parseUnknownField(input, unknownFields,
                    extensionRegistry, tag)) {
                  done = true;
                }
                break;
              // Tag 8 is field 1 as a varint; a later occurrence overwrites an earlier one.
              case 8:
                this.bitField0 |= 0x00000001;
                this.batchNumber = input.readInt32();
                break;
              // Tag 18 is field 2 as length-delimited; the first occurrence replaces the immutable
              // empty list before adding.
              case 18:
                if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                  this.adjustmentMethods = new ArrayList<AdjustmentMethod>();
                  mutable_bitField0_ |= 0x00000002;
                }
                this.adjustmentMethods.add(input.readMessage(AdjustmentMethod.PARSER, extensionRegistry));
                break;
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          // Carries the partial batch with the exception for callers that merge what was read.
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Wraps the list read-only whether parsing succeeded or not, so the list getters can
          // return it directly.
          if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
            this.adjustmentMethods = Collections.unmodifiableList(this.adjustmentMethods);
          }
          this.unknownFields = unknownFields.build();
          this.makeExtensionsImmutable();
        }
      }

      public static Descriptors.Descriptor getDescriptor() {
        return chromaBatchDescriptor;
      }

      /**
       * Same shared instance on every call.
       */
      public static ChromaBatch getDefaultInstance() {
        return defaultInstance;
      }

      /**
       * Empty builder for a new batch.
       */
      public static InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder newBuilder() {
        return InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder.create();
      }

      /**
       * Builder with the prototype's present number and all its methods.
       */
      public static InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder newBuilder(
          final InternalChromaDeviceMessage.ChromaDevice.ChromaBatch prototype) {
        return InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.newBuilder().mergeFrom(prototype);
      }

      /**
       * Reads a length prefix and then one batch of that length.
       */
      public static ChromaBatch parseDelimitedFrom(final InputStream input) throws IOException {
        return ChromaBatch.PARSER.parseDelimitedFrom(input);
      }

      public static ChromaBatch parseDelimitedFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaBatch.PARSER.parseDelimitedFrom(input, extensionRegistry);
      }

      /**
       * Parses the whole ByteString as one batch.
       */
      public static ChromaBatch parseFrom(final ByteString data)
          throws InvalidProtocolBufferException {
        return ChromaBatch.PARSER.parseFrom(data);
      }

      public static ChromaBatch parseFrom(final ByteString data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return ChromaBatch.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Reads until the stream or its limit ends.
       */
      public static ChromaBatch parseFrom(final CodedInputStream input) throws IOException {
        return ChromaBatch.PARSER.parseFrom(input);
      }

      public static ChromaBatch parseFrom(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaBatch.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * Consumes the whole stream as one batch.
       */
      public static ChromaBatch parseFrom(final InputStream input) throws IOException {
        return ChromaBatch.PARSER.parseFrom(input);
      }

      public static ChromaBatch parseFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return ChromaBatch.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * The full array is treated as one batch.
       */
      public static ChromaBatch parseFrom(final byte[] data) throws InvalidProtocolBufferException {
        return ChromaBatch.PARSER.parseFrom(data);
      }

      public static ChromaBatch parseFrom(final byte[] data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return ChromaBatch.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Used by library code to parse more batches, including nested reads.
       */
      @Override
      public Parser<ChromaBatch> getParserForType() {
        return ChromaBatch.PARSER;
      }

      /**
       * True only when field 1 was read or set, even for 0.
       */
      @Override
      public boolean hasBatchNumber() {
        return (this.bitField0 & 0x00000001) == 0x00000001;
      }

      /**
       * Returns 0 when absent.
       */
      @Override
      public int getBatchNumber() {
        return this.batchNumber;
      }

      /**
       * The internal list, read-only after parsing or buildPartial, so it is returned without
       * copying.
       */
      @Override
      public List<AdjustmentMethod> getAdjustmentMethodsList() {
        return this.adjustmentMethods;
      }

      @Override
      public List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList() {
        return this.adjustmentMethods;
      }

      /**
       * Number of adjustment methods; 0 when none were read or added.
       */
      @Override
      public int getAdjustmentMethodsCount() {
        return this.adjustmentMethods.size();
      }

      /**
       * Throws IndexOutOfBoundsException outside 0 to count minus 1.
       */
      @Override
      public AdjustmentMethod getAdjustmentMethods(final int index) {
        return this.adjustmentMethods.get(index);
      }

      @Override
      public AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(final int index) {
        return this.adjustmentMethods.get(index);
      }

      /**
       * Defaults for the default instance and parsing; the list is the shared immutable empty
       * list.
       */
      private void initFields() {
        this.batchNumber = 0;
        this.adjustmentMethods = Collections.emptyList();
      }

      /**
       * No checks apply, so the first call stores 1 and every call returns true.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }

        this.memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes the number if present, then each method as its own tag-2 record, then unknown
       * fields; the getSerializedSize call caches nested sizes for the length prefixes.
       */
      @Override
      public void writeTo(final CodedOutputStream output)
          throws IOException {
        this.getSerializedSize();
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          output.writeInt32(1, this.batchNumber);
        }
        for (int i = 0; i < this.adjustmentMethods.size(); i++) {
          output.writeMessage(2, this.adjustmentMethods.get(i));
        }
        this.getUnknownFields().writeTo(output);
      }

      /**
       * Computed once. Example: batch number 3 costs 1 tag + 1 varint byte = 2, and one empty
       * adjustment method costs 1 tag + 1 zero length byte = 2, so the total is 4.
       */
      @Override
      public int getSerializedSize() {
        final int size = this.memoizedSerializedSize;
        if (size != -1) {
          return size;
        }

        int memoizedSerializedSize = 0;
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          memoizedSerializedSize += CodedOutputStream
              .computeInt32Size(1, this.batchNumber);
        }
        for (int i = 0; i < this.adjustmentMethods.size(); i++) {
          memoizedSerializedSize += CodedOutputStream
              .computeMessageSize(2, this.adjustmentMethods.get(i));
        }
        memoizedSerializedSize += this.getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = memoizedSerializedSize;
        return memoizedSerializedSize;
      }

      /**
       * Java serialization substitutes the superclass's encoded form.
       */
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }

      /**
       * Unrecognized tags kept from parsing and written back by writeTo.
       */
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }

      /**
       * The shared empty batch.
       */
      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getDefaultInstanceForType() {
        return ChromaBatch.defaultInstance;
      }

      /**
       * Binds the batch accessor table to this class and its Builder the first time reflection
       * needs it.
       */
      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return InternalChromaDeviceMessage.chromaBatchAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.class,
            InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder.class
        );
      }

      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder newBuilderForType() {
        return ChromaBatch.newBuilder();
      }

      /**
       * Builder with a parent that receives change notices; used when the batch is edited through
       * ChromaCalibration.Builder.getBatchBuilder.
       */
      @Override
      protected InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder newBuilderForType(
          final BuilderParent parent) {
        return new InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder(parent);
      }

      /**
       * Builder pre-filled from this batch.
       */
      @Override
      public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder toBuilder() {
        return ChromaBatch.newBuilder(this);
      }

      /**
       * Mutable counterpart of ChromaBatch, with the same two-mode list handling as
       * ChromaDevice.Builder: a plain list with copy-on-write, or a RepeatedFieldBuilder once
       * nested builders are requested.
       */
      public static final class Builder extends GeneratedMessage.Builder<Builder>
          implements InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder{
        /**
         * Bit 0x1 is presence for batchNumber; bit 0x2 means adjustmentMethods is an ArrayList
         * this builder owns and may change in place.
         */
        private int bitField0;
        // optional int32 batch_number = 1;
        private int batchNumber;
        // repeated .ChromaDeviceProto.ChromaDevice.AdjustmentMethod adjustment_methods = 2;
        private List<AdjustmentMethod> adjustmentMethods = Collections.emptyList();
        /**
         * Null until a nested method builder is requested; afterward the only store for the list.
         */
        private RepeatedFieldBuilder<AdjustmentMethod, AdjustmentMethod.Builder, AdjustmentMethodOrBuilder> adjustmentMethodsBuilder_;

        // Construct using
        // InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.newBuilder()
        private Builder() {
          // Creates the list builder eagerly only when the library flag alwaysUseFieldBuilders is
          // set.
          this.maybeForceBuilderInitialization();
        }

        private Builder(final BuilderParent parent) {
          // Changes are reported to the parent through onChanged.
          super(parent);
          this.maybeForceBuilderInitialization();
        }

        /**
         * The factory behind newBuilder and clone.
         */
        private static InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder create() {
          return new InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder();
        }

        public static Descriptors.Descriptor getDescriptor() {
          return chromaBatchDescriptor;
        }

        /**
         * Resets the number and its bit; the list is reset to the immutable empty list, or the
         * list builder is cleared in place.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder clear() {
          super.clear();
          this.batchNumber = 0;
          this.bitField0 &= ~0x00000001;
          if (this.adjustmentMethodsBuilder_ == null) {
            this.adjustmentMethods = Collections.emptyList();
            this.bitField0 &= ~0x00000002;
          } else {
            this.adjustmentMethodsBuilder_.clear();
          }
          return this;
        }

        /**
         * Snapshot through buildPartial merged into a new builder; both then share the immutable
         * list until one side edits.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder clone() {
          return InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder.create().mergeFrom(this.buildPartial());
        }

        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getDefaultInstanceForType() {
          return InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.getDefaultInstance();
        }

        /**
         * Never throws the uninitialized exception, since isInitialized always returns true.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch build() {
          final InternalChromaDeviceMessage.ChromaDevice.ChromaBatch result = this.buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Copies the number's presence bit and value into a new batch.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch buildPartial() {
          final InternalChromaDeviceMessage.ChromaDevice.ChromaBatch result = new InternalChromaDeviceMessage.ChromaDevice.ChromaBatch(this);
          int to_bitField0_ = 0;
          final int from_bitField0_ = this.bitField0;
          if ((from_bitField0_ & 0x00000001) == 0x00000001) {
            to_bitField0_ |= 0x00000001;
          }
          result.batchNumber = this.batchNumber;
          // In list mode the owned list is frozen read-only and ownership dropped, so later edits
          // copy it and leave the built batch unchanged.
          if (this.adjustmentMethodsBuilder_ == null) {
            if ((this.bitField0 & 0x00000002) == 0x00000002) {
              this.adjustmentMethods =
                  Collections.unmodifiableList(this.adjustmentMethods);
              this.bitField0 &= ~0x00000002;
            }
            result.adjustmentMethods = this.adjustmentMethods;
          } else {
            result.adjustmentMethods = this.adjustmentMethodsBuilder_.build();
          }
          result.bitField0 = to_bitField0_;
          // Marks the builder clean so the next change notifies a parent again.
          this.onBuilt();
          return result;
        }

        /**
         * Typed fast path for batches; other message types go through the superclass's
         * descriptor-based merge.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder mergeFrom(
            final Message other) {
          if (other instanceof InternalChromaDeviceMessage.ChromaDevice.ChromaBatch) {
            return this.mergeFrom((InternalChromaDeviceMessage.ChromaDevice.ChromaBatch) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Overwrites the number only when other has it set, and appends other's methods after the
         * existing ones; merging the default instance does nothing.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder mergeFrom(
            final InternalChromaDeviceMessage.ChromaDevice.ChromaBatch other) {
          if (other == InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.getDefaultInstance()) {
            return this;
          }
          if (other.hasBatchNumber()) {
            this.setBatchNumber(other.getBatchNumber());
          }
          if (this.adjustmentMethodsBuilder_ == null) {
            if (!other.adjustmentMethods.isEmpty()) {
              // With an empty list here, other's immutable list is shared without copying; the
              // cleared ownership bit forces a copy on the next edit.
              if (this.adjustmentMethods.isEmpty()) {
                this.adjustmentMethods = other.adjustmentMethods;
                this.bitField0 &= ~0x00000002;
              } else {
                this.ensureAdjustmentMethodsIsMutable();
                this.adjustmentMethods.addAll(
                    other.adjustmentMethods);
              }
              this.onChanged();
            }
          } else {
            if (!other.adjustmentMethods.isEmpty()) {
              // An empty list builder is dropped so other's list can be shared, and recreated
              // right away only when the library flag forces it.
              if (this.adjustmentMethodsBuilder_.isEmpty()) {
                this.adjustmentMethodsBuilder_.dispose();
                this.adjustmentMethodsBuilder_ = null;
                this.adjustmentMethods = other.adjustmentMethods;
                this.bitField0 &= ~0x00000002;
                this.adjustmentMethodsBuilder_ =
                    GeneratedMessage.alwaysUseFieldBuilders ?
                        this.getAdjustmentMethodsFieldBuilder() : null;
              } else {
                // Otherwise each of other's methods is appended to the list builder.
                this.adjustmentMethodsBuilder_.addAllMessages(other.adjustmentMethods);
              }
            }
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }

        /**
         * Nothing is required, so a batch builder can always build.
         */
        @Override
        public boolean isInitialized() {
          return true;
        }

        /**
         * Merges a batch parsed from the stream; on a parse error the partial batch is merged
         * before the exception is rethrown.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder mergeFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws IOException {
          InternalChromaDeviceMessage.ChromaDevice.ChromaBatch parsedMessage = null;
          try {
            parsedMessage = InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (InternalChromaDeviceMessage.ChromaDevice.ChromaBatch) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              this.mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        /**
         * Presence of the number, set by setBatchNumber or a merge.
         */
        @Override
        public boolean hasBatchNumber() {
          return (this.bitField0 & 0x00000001) == 0x00000001;
        }

        /**
         * 0 when not set.
         */
        @Override
        public int getBatchNumber() {
          return this.batchNumber;
        }

        /**
         * Sets presence even for 0, so the number is then written.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder setBatchNumber(
            final int value) {
          this.bitField0 |= 0x00000001;
          this.batchNumber = value;
          this.onChanged();
          return this;
        }

        /**
         * Back to 0 with presence cleared, so field 1 is omitted.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder clearBatchNumber() {
          this.bitField0 &= ~0x00000001;
          this.batchNumber = 0;
          this.onChanged();
          return this;
        }

        /**
         * A read-only view of the current list in list mode, not a copy.
         */
        @Override
        public List<AdjustmentMethod> getAdjustmentMethodsList() {
          if (this.adjustmentMethodsBuilder_ == null) {
            return Collections.unmodifiableList(this.adjustmentMethods);
          } else {
            return this.adjustmentMethodsBuilder_.getMessageList();
          }
        }

        /**
         * Counts from whichever store is active.
         */
        @Override
        public int getAdjustmentMethodsCount() {
          if (this.adjustmentMethodsBuilder_ == null) {
            return this.adjustmentMethods.size();
          } else {
            return this.adjustmentMethodsBuilder_.getCount();
          }
        }

        /**
         * Reads one element from the active store; the index must be in range.
         */
        @Override
        public AdjustmentMethod getAdjustmentMethods(final int index) {
          if (this.adjustmentMethodsBuilder_ == null) {
            return this.adjustmentMethods.get(index);
          } else {
            return this.adjustmentMethodsBuilder_.getMessage(index);
          }
        }

        /**
         * Copies a shared list before replacing an existing index; null is rejected in list mode.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder setAdjustmentMethods(
            final int index, final AdjustmentMethod value) {
          if (this.adjustmentMethodsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.set(index, value);
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.setMessage(index, value);
          }
          return this;
        }

        /**
         * Builds the given builder now and stores the snapshot.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder setAdjustmentMethods(
            final int index,
            final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.set(index, builderForValue.build());
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.setMessage(index, builderForValue.build());
          }
          return this;
        }

        /**
         * Appends one method, copying a shared list first.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder addAdjustmentMethods(
            final AdjustmentMethod value) {
          if (this.adjustmentMethodsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.add(value);
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.addMessage(value);
          }
          return this;
        }

        /**
         * Inserts at an index from 0 to count inclusive.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder addAdjustmentMethods(
            final int index, final AdjustmentMethod value) {
          if (this.adjustmentMethodsBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.add(index, value);
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.addMessage(index, value);
          }
          return this;
        }

        /**
         * Appends a snapshot built from the given builder.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder addAdjustmentMethods(
            final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.add(builderForValue.build());
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.addMessage(builderForValue.build());
          }
          return this;
        }

        /**
         * Inserts a built snapshot at the given position.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder addAdjustmentMethods(
            final int index,
            final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.add(index, builderForValue.build());
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.addMessage(index, builderForValue.build());
          }
          return this;
        }

        /**
         * Takes ownership of the list, then appends every value in iteration order.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder addAllAdjustmentMethods(
            final Iterable<? extends AdjustmentMethod> values) {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.ensureAdjustmentMethodsIsMutable();
            AbstractMessageLite.Builder.addAll(values, this.adjustmentMethods);
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.addAllMessages(values);
          }
          return this;
        }

        /**
         * Shared empty list and no ownership, so a later add allocates a new list.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder clearAdjustmentMethods() {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.adjustmentMethods = Collections.emptyList();
            this.bitField0 &= ~0x00000002;
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.clear();
          }
          return this;
        }

        /**
         * Copies a shared list before removal, leaving earlier built batches intact.
         */
        public InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder removeAdjustmentMethods(
            final int index) {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.ensureAdjustmentMethodsIsMutable();
            this.adjustmentMethods.remove(index);
            this.onChanged();
          } else {
            this.adjustmentMethodsBuilder_.remove(index);
          }
          return this;
        }

        /**
         * Permanently switches to list-builder mode and returns the builder of an existing
         * element.
         */
        public AdjustmentMethod.Builder getAdjustmentMethodsBuilder(final int index) {
          return this.getAdjustmentMethodsFieldBuilder().getBuilder(index);
        }

        /**
         * Reads an element without building it when the list builder is active.
         */
        @Override
        public AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(final int index) {
          if (this.adjustmentMethodsBuilder_ == null) {
            return this.adjustmentMethods.get(index);
          } else {
            return this.adjustmentMethodsBuilder_.getMessageOrBuilder(index);
          }
        }

        /**
         * Nested builders in builder mode, a read-only view of the list otherwise.
         */
        @Override
        public List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList() {
          if (this.adjustmentMethodsBuilder_ != null) {
            return this.adjustmentMethodsBuilder_.getMessageOrBuilderList();
          } else {
            return Collections.unmodifiableList(this.adjustmentMethods);
          }
        }

        /**
         * Appends a default method and returns its builder; the element is written as a 2-byte
         * empty record even if left untouched.
         */
        public AdjustmentMethod.Builder addAdjustmentMethodsBuilder() {
          return this.getAdjustmentMethodsFieldBuilder().addBuilder(
              AdjustmentMethod.getDefaultInstance());
        }

        /**
         * Inserts a default method at index and returns its builder.
         */
        public AdjustmentMethod.Builder addAdjustmentMethodsBuilder(final int index) {
          return this.getAdjustmentMethodsFieldBuilder().addBuilder(
              index, AdjustmentMethod.getDefaultInstance());
        }

        /**
         * Builders for all elements, created on demand.
         */
        public List<AdjustmentMethod.Builder> getAdjustmentMethodsBuilderList() {
          return this.getAdjustmentMethodsFieldBuilder().getBuilderList();
        }

        /**
         * Seeds a RepeatedFieldBuilder with the current list and the ownership flag, registers
         * this builder as parent for change notices, then sets the plain list to null.
         */
        private RepeatedFieldBuilder<AdjustmentMethod, AdjustmentMethod.Builder, AdjustmentMethodOrBuilder> getAdjustmentMethodsFieldBuilder() {
          if (this.adjustmentMethodsBuilder_ == null) {
            this.adjustmentMethodsBuilder_ = new RepeatedFieldBuilder<AdjustmentMethod, AdjustmentMethod.Builder, AdjustmentMethodOrBuilder>(this.adjustmentMethods,
                (this.bitField0 & 0x00000002) == 0x00000002,
                this.getParentForChildren(),
                this.isClean());
            this.adjustmentMethods = null;
          }
          return this.adjustmentMethodsBuilder_;
        }

        /**
         * Copy-on-write: copies a shared or immutable list into a new ArrayList once and records
         * ownership in bit 0x2.
         */
        private void ensureAdjustmentMethodsIsMutable() {
          if ((this.bitField0 & 0x00000002) != 0x00000002) {
            this.adjustmentMethods = new ArrayList<AdjustmentMethod>(this.adjustmentMethods);
            this.bitField0 |= 0x00000002;
          }
        }

        /**
         * Same descriptor as ChromaBatch.getDescriptor.
         */
        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return InternalChromaDeviceMessage.chromaBatchDescriptor;
        }

        /**
         * The batch accessor table, shared with the message class.
         */
        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return InternalChromaDeviceMessage.chromaBatchAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.class,
              InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder.class
          );
        }

        /**
         * Enters list-builder mode at construction only when the library flag asks for it.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
            this.getAdjustmentMethodsFieldBuilder();
          }
        }

      }

    }

    /**
     * Immutable message for one adjustment method: four strings and an int priority, each with its
     * own presence bit and no nested messages.
     */
    public static final class AdjustmentMethod extends GeneratedMessage implements AdjustmentMethodOrBuilder {
      /**
       * Field numbers 1 to 5; the parse switch uses tags 10, 18, 26, 32 and 42 derived from them.
       */
      public static final int ADJUSTMENT_METHOD_DATA_FIELD_NUMBER = 1;
      public static final int ADJUSTMENT_METHOD_TYPE_FIELD_NUMBER = 2;
      public static final int PHYSICAL_TEXTURE_TYPE_FIELD_NUMBER = 3;
      public static final int PRIORITY_FIELD_NUMBER = 4;
      public static final int DESC_FIELD_NUMBER = 5;

      /**
       * Used by the static parse methods and by the batch parser for each tag-18 record.
       */
      public static Parser<AdjustmentMethod> PARSER = new AbstractParser<AdjustmentMethod>() {
        @Override
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod parsePartialFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          return new InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod(input, extensionRegistry);
        }
      };
      /**
       * Shared empty instance with all strings "" and priority 0.
       */
      private static final AdjustmentMethod defaultInstance;

      static {
        defaultInstance = new AdjustmentMethod(true);
        defaultInstance.initFields();
      }

      private final UnknownFieldSet unknownFields;
      /**
       * Presence bits: 0x1 data, 0x2 type, 0x4 texture type, 0x8 priority, 0x10 desc. The fields
       * below are declared in a different order than their numbers, which has no effect since
       * parsing and writing use explicit numbers and bits.
       */
      private int bitField0;
      private Object desc;
      private int priority;
      private Object physicalTextureType;
      private Object adjustmentMethodType;
      private Object adjustmentMethodData;
      /**
       * -1 until computed; then the cached isInitialized result.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * -1 until getSerializedSize runs.
       */
      private int memoizedSerializedSize = -1;

      // Use AdjustmentMethod.newBuilder() to construct.
      private AdjustmentMethod(final GeneratedMessage.Builder<?> builder) {
        // Values are filled in by the Builder's buildPartial after this constructor returns.
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }

      private AdjustmentMethod(final boolean noInit) {
        // For the default instance only; initFields completes it in the static block.
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }

      /**
       * Reads tags until readTag returns 0; a field seen twice keeps its last value.
       */
      private AdjustmentMethod(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Defaults first, so missing strings read as "" and a missing priority as 0.
        this.initFields();
        final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            final int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default:
                if (!this.parseUnknownField(input, unknownFields,
                    extensionRegistry, tag)) {
                  done = true;
                }
                break;
              // Tag 10 is field 1 as length-delimited; stored as undecoded bytes.
              case 10:
                this.bitField0 |= 0x00000001;
                this.adjustmentMethodData = input.readBytes();
                break;
              // Tag 18 is field 2 as length-delimited.
              case 18:
                this.bitField0 |= 0x00000002;
                this.adjustmentMethodType = input.readBytes();
                break;
              // Tag 26 is field 3 as length-delimited.
              case 26:
                this.bitField0 |= 0x00000004;
                this.physicalTextureType = input.readBytes();
                break;
              // Tag 32 is field 4 as a varint.
              case 32:
                this.bitField0 |= 0x00000008;
                this.priority = input.readInt32();
                break;
              // Tag 42 is field 5 as length-delimited.
              case 42:
                this.bitField0 |= 0x00000010;
                this.desc = input.readBytes();
                break;
            }
          }
        } catch (final InvalidProtocolBufferException e) {
          // The partial message travels with the exception so callers can merge what was read.
          throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Unknown fields are built whether or not parsing finished.
          this.unknownFields = unknownFields.build();
          this.makeExtensionsImmutable();
        }
      }

      public static Descriptors.Descriptor getDescriptor() {
        return adjustmentMethodDescriptor;
      }

      /**
       * The same shared object on every call.
       */
      public static AdjustmentMethod getDefaultInstance() {
        return defaultInstance;
      }

      /**
       * Empty builder for a new method.
       */
      public static InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder newBuilder() {
        return InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder.create();
      }

      /**
       * Builder with the prototype's present fields.
       */
      public static InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder newBuilder(
          final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod prototype) {
        return InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.newBuilder().mergeFrom(prototype);
      }

      /**
       * Reads a length prefix, then one method of that length.
       */
      public static AdjustmentMethod parseDelimitedFrom(final InputStream input)
          throws IOException {
        return AdjustmentMethod.PARSER.parseDelimitedFrom(input);
      }

      public static AdjustmentMethod parseDelimitedFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return AdjustmentMethod.PARSER.parseDelimitedFrom(input, extensionRegistry);
      }

      /**
       * The whole ByteString is parsed as one method.
       */
      public static AdjustmentMethod parseFrom(final ByteString data)
          throws InvalidProtocolBufferException {
        return AdjustmentMethod.PARSER.parseFrom(data);
      }

      public static AdjustmentMethod parseFrom(final ByteString data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return AdjustmentMethod.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Reads until the stream or its limit ends.
       */
      public static AdjustmentMethod parseFrom(final CodedInputStream input) throws IOException {
        return AdjustmentMethod.PARSER.parseFrom(input);
      }

      public static AdjustmentMethod parseFrom(final CodedInputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return AdjustmentMethod.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * Consumes the whole stream.
       */
      public static AdjustmentMethod parseFrom(final InputStream input) throws IOException {
        return AdjustmentMethod.PARSER.parseFrom(input);
      }

      public static AdjustmentMethod parseFrom(final InputStream input,
          final ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return AdjustmentMethod.PARSER.parseFrom(input, extensionRegistry);
      }

      /**
       * Parses the full array as one method.
       */
      public static AdjustmentMethod parseFrom(final byte[] data)
          throws InvalidProtocolBufferException {
        return AdjustmentMethod.PARSER.parseFrom(data);
      }

      public static AdjustmentMethod parseFrom(final byte[] data,
          final ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return AdjustmentMethod.PARSER.parseFrom(data, extensionRegistry);
      }

      /**
       * Lets library code, including the batch parser, parse more of this type.
       */
      @Override
      public Parser<AdjustmentMethod> getParserForType() {
        return AdjustmentMethod.PARSER;
      }

      /**
       * Bit 0x1; true even for an explicitly set empty string.
       */
      @Override
      public boolean hasAdjustmentMethodData() {
        return (this.bitField0 & 0x00000001) == 0x00000001;
      }

      /**
       * Decoded lazily and cached when the bytes are valid UTF-8; invalid bytes are decoded again
       * on each call.
       */
      @Override
      public String getAdjustmentMethodData() {
        final Object ref = this.adjustmentMethodData;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.adjustmentMethodData = s;
          }
          return s;
        }
      }

      /**
       * Encodes a String once and keeps the bytes for writing.
       */
      @Override
      public ByteString getAdjustmentMethodDataBytes() {
        final Object ref = this.adjustmentMethodData;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.adjustmentMethodData = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x2 for field 2.
       */
      @Override
      public boolean hasAdjustmentMethodType() {
        return (this.bitField0 & 0x00000002) == 0x00000002;
      }

      /**
       * Same lazy decode as getAdjustmentMethodData.
       */
      @Override
      public String getAdjustmentMethodType() {
        final Object ref = this.adjustmentMethodType;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.adjustmentMethodType = s;
          }
          return s;
        }
      }

      /**
       * Bytes for field 2, cached once encoded.
       */
      @Override
      public ByteString getAdjustmentMethodTypeBytes() {
        final Object ref = this.adjustmentMethodType;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.adjustmentMethodType = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x4 for field 3.
       */
      @Override
      public boolean hasPhysicalTextureType() {
        return (this.bitField0 & 0x00000004) == 0x00000004;
      }

      /**
       * Lazy decode and cache, as for the other strings.
       */
      @Override
      public String getPhysicalTextureType() {
        final Object ref = this.physicalTextureType;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.physicalTextureType = s;
          }
          return s;
        }
      }

      /**
       * Bytes for field 3.
       */
      @Override
      public ByteString getPhysicalTextureTypeBytes() {
        final Object ref = this.physicalTextureType;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.physicalTextureType = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Bit 0x8; an explicitly set 0 counts as present.
       */
      @Override
      public boolean hasPriority() {
        return (this.bitField0 & 0x00000008) == 0x00000008;
      }

      /**
       * 0 when absent.
       */
      @Override
      public int getPriority() {
        return this.priority;
      }

      /**
       * Bit 0x10 for field 5.
       */
      @Override
      public boolean hasDesc() {
        return (this.bitField0 & 0x00000010) == 0x00000010;
      }

      /**
       * Lazy decode and cache for field 5.
       */
      @Override
      public String getDesc() {
        final Object ref = this.desc;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          final ByteString bs = (ByteString) ref;
          final String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.desc = s;
          }
          return s;
        }
      }

      /**
       * Bytes for field 5.
       */
      @Override
      public ByteString getDescBytes() {
        final Object ref = this.desc;
        if (ref instanceof String) {
          final ByteString b = ByteString.copyFromUtf8((String) ref);
          this.desc = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Defaults for the default instance and the start of parsing.
       */
      private void initFields() {
        this.adjustmentMethodData = "";
        this.adjustmentMethodType = "";
        this.physicalTextureType = "";
        this.priority = 0;
        this.desc = "";
      }

      /**
       * No field needs checking, so the first call stores 1 and each call returns true.
       */
      @Override
      public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
          return true;
        }
        if (isInitialized == 0) {
          return false;
        }

        this.memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Writes present fields 1 to 5 in order, then unknown fields; getSerializedSize is called
       * first, as in the other messages, so the size is cached.
       */
      @Override
      public void writeTo(final CodedOutputStream output)
          throws IOException {
        this.getSerializedSize();
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          output.writeBytes(1, this.getAdjustmentMethodDataBytes());
        }
        if ((this.bitField0 & 0x00000002) == 0x00000002) {
          output.writeBytes(2, this.getAdjustmentMethodTypeBytes());
        }
        if ((this.bitField0 & 0x00000004) == 0x00000004) {
          output.writeBytes(3, this.getPhysicalTextureTypeBytes());
        }
        if ((this.bitField0 & 0x00000008) == 0x00000008) {
          output.writeInt32(4, this.priority);
        }
        if ((this.bitField0 & 0x00000010) == 0x00000010) {
          output.writeBytes(5, this.getDescBytes());
        }
        this.getUnknownFields().writeTo(output);
      }

      /**
       * Computed once. Example: type "ab" and priority 1 give (1 tag + 1 length + 2 bytes) + (1
       * tag + 1 byte) = 6.
       */
      @Override
      public int getSerializedSize() {
        final int size = this.memoizedSerializedSize;
        if (size != -1) {
          return size;
        }

        int memoizedSerializedSize = 0;
        if ((this.bitField0 & 0x00000001) == 0x00000001) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(1, this.getAdjustmentMethodDataBytes());
        }
        if ((this.bitField0 & 0x00000002) == 0x00000002) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(2, this.getAdjustmentMethodTypeBytes());
        }
        if ((this.bitField0 & 0x00000004) == 0x00000004) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(3, this.getPhysicalTextureTypeBytes());
        }
        if ((this.bitField0 & 0x00000008) == 0x00000008) {
          memoizedSerializedSize += CodedOutputStream
              .computeInt32Size(4, this.priority);
        }
        if ((this.bitField0 & 0x00000010) == 0x00000010) {
          memoizedSerializedSize += CodedOutputStream
              .computeBytesSize(5, this.getDescBytes());
        }
        memoizedSerializedSize += this.getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = memoizedSerializedSize;
        return memoizedSerializedSize;
      }

      /**
       * Java serialization writes the superclass's encoded replacement.
       */
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }

      /**
       * Unrecognized tags from parsing, written back by writeTo.
       */
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }

      /**
       * The shared empty method.
       */
      @Override
      public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getDefaultInstanceForType() {
        return AdjustmentMethod.defaultInstance;
      }

      /**
       * Binds the method accessor table to this class and its Builder on first reflective use.
       */
      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return InternalChromaDeviceMessage.adjustmentMethodAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.class,
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder.class
        );
      }

      @Override
      public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder newBuilderForType() {
        return AdjustmentMethod.newBuilder();
      }

      /**
       * Builder with a parent for change notices; used when a batch builder hands out nested
       * method builders.
       */
      @Override
      protected InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder newBuilderForType(
          final BuilderParent parent) {
        return new InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder(parent);
      }

      /**
       * Builder pre-filled with this method's present fields.
       */
      @Override
      public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder toBuilder() {
        return AdjustmentMethod.newBuilder(this);
      }

      /**
       * Mutable counterpart of AdjustmentMethod; it has only plain fields, so unlike the other
       * builders there is no nested-builder mode.
       */
      public static final class Builder extends GeneratedMessage.Builder<Builder> implements
          InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder {
        /**
         * Same presence bits as the message: 0x1 data, 0x2 type, 0x4 texture type, 0x8 priority,
         * 0x10 desc.
         */
        private int bitField0;
        private Object adjustmentMethodData = "";
        private Object adjustmentMethodType = "";
        private Object physicalTextureType = "";
        private int priority;
        private Object desc = "";

        // Construct using
        // InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.newBuilder()
        private Builder() {
          // Kept for symmetry with the other builders; the hook does nothing for this type.
          this.maybeForceBuilderInitialization();
        }

        private Builder(final BuilderParent parent) {
          // The parent receives change notices through onChanged.
          super(parent);
          this.maybeForceBuilderInitialization();
        }

        /**
         * The factory behind newBuilder and clone.
         */
        private static InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder create() {
          return new InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder();
        }

        public static Descriptors.Descriptor getDescriptor() {
          return adjustmentMethodDescriptor;
        }

        /**
         * Resets all five fields to defaults and clears every presence bit.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clear() {
          super.clear();
          this.adjustmentMethodData = "";
          this.bitField0 &= ~0x00000001;
          this.adjustmentMethodType = "";
          this.bitField0 &= ~0x00000002;
          this.physicalTextureType = "";
          this.bitField0 &= ~0x00000004;
          this.priority = 0;
          this.bitField0 &= ~0x00000008;
          this.desc = "";
          this.bitField0 &= ~0x00000010;
          return this;
        }

        /**
         * Snapshot through buildPartial merged into a new builder.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clone() {
          return InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder.create().mergeFrom(this.buildPartial());
        }

        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getDefaultInstanceForType() {
          return InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance();
        }

        /**
         * Never throws the uninitialized exception, because isInitialized always returns true.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod build() {
          final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod result = this.buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        /**
         * Copies all five values and their presence bits into a new message, then marks the
         * builder clean.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod buildPartial() {
          final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod result = new InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod(this);
          int to_bitField0_ = 0;
          final int from_bitField0_ = this.bitField0;
          if ((from_bitField0_ & 0x00000001) == 0x00000001) {
            to_bitField0_ |= 0x00000001;
          }
          result.adjustmentMethodData = this.adjustmentMethodData;
          if ((from_bitField0_ & 0x00000002) == 0x00000002) {
            to_bitField0_ |= 0x00000002;
          }
          result.adjustmentMethodType = this.adjustmentMethodType;
          if ((from_bitField0_ & 0x00000004) == 0x00000004) {
            to_bitField0_ |= 0x00000004;
          }
          result.physicalTextureType = this.physicalTextureType;
          if ((from_bitField0_ & 0x00000008) == 0x00000008) {
            to_bitField0_ |= 0x00000008;
          }
          result.priority = this.priority;
          if ((from_bitField0_ & 0x00000010) == 0x00000010) {
            to_bitField0_ |= 0x00000010;
          }
          result.desc = this.desc;
          result.bitField0 = to_bitField0_;
          this.onBuilt();
          return result;
        }

        /**
         * Typed fast path for adjustment methods; other types use the superclass's
         * descriptor-driven merge.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder mergeFrom(
            final Message other) {
          if (other instanceof InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod) {
            return this.mergeFrom((InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        /**
         * Copies only the fields other has set, overwriting the values here, then appends unknown
         * fields; merging the default instance returns at once.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder mergeFrom(
            final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod other) {
          if (other == InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance()) {
            return this;
          }
          if (other.hasAdjustmentMethodData()) {
            this.bitField0 |= 0x00000001;
            // Copies the stored form, String or ByteString, without converting.
            this.adjustmentMethodData = other.adjustmentMethodData;
            this.onChanged();
          }
          if (other.hasAdjustmentMethodType()) {
            this.bitField0 |= 0x00000002;
            this.adjustmentMethodType = other.adjustmentMethodType;
            this.onChanged();
          }
          if (other.hasPhysicalTextureType()) {
            this.bitField0 |= 0x00000004;
            this.physicalTextureType = other.physicalTextureType;
            this.onChanged();
          }
          if (other.hasPriority()) {
            this.setPriority(other.getPriority());
          }
          if (other.hasDesc()) {
            this.bitField0 |= 0x00000010;
            this.desc = other.desc;
            this.onChanged();
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }

        /**
         * No field is required, so building always succeeds.
         */
        @Override
        public boolean isInitialized() {
          return true;
        }

        /**
         * Merges a method parsed from the stream, merging a partial result before rethrowing on
         * error.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder mergeFrom(
            final CodedInputStream input,
            final ExtensionRegistryLite extensionRegistry) throws IOException {
          InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod parsedMessage = null;
          try {
            parsedMessage = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (final InvalidProtocolBufferException e) {
            parsedMessage = (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              this.mergeFrom(parsedMessage);
            }
          }
          return this;
        }

        /**
         * Bit 0x1 as set by the setters or a merge.
         */
        @Override
        public boolean hasAdjustmentMethodData() {
          return (this.bitField0 & 0x00000001) == 0x00000001;
        }

        /**
         * Decodes stored bytes on demand and caches the String when valid UTF-8.
         */
        @Override
        public String getAdjustmentMethodData() {
          final Object ref = this.adjustmentMethodData;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.adjustmentMethodData = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Encodes and caches bytes for buildPartial.
         */
        @Override
        public ByteString getAdjustmentMethodDataBytes() {
          final Object ref = this.adjustmentMethodData;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.adjustmentMethodData = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected because the getters cast without checking.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setAdjustmentMethodData(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000001;
          this.adjustmentMethodData = value;
          this.onChanged();
          return this;
        }

        /**
         * Empty default and cleared presence, so field 1 is omitted.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clearAdjustmentMethodData() {
          this.bitField0 &= ~0x00000001;
          this.adjustmentMethodData = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance().getAdjustmentMethodData();
          this.onChanged();
          return this;
        }

        /**
         * Raw bytes without UTF-8 validation.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setAdjustmentMethodDataBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000001;
          this.adjustmentMethodData = value;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x2 for field 2.
         */
        @Override
        public boolean hasAdjustmentMethodType() {
          return (this.bitField0 & 0x00000002) == 0x00000002;
        }

        /**
         * Lazy decode with caching.
         */
        @Override
        public String getAdjustmentMethodType() {
          final Object ref = this.adjustmentMethodType;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.adjustmentMethodType = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Bytes for field 2, cached.
         */
        @Override
        public ByteString getAdjustmentMethodTypeBytes() {
          final Object ref = this.adjustmentMethodType;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.adjustmentMethodType = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected; the String is stored as given.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setAdjustmentMethodType(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000002;
          this.adjustmentMethodType = value;
          this.onChanged();
          return this;
        }

        /**
         * Resets field 2 to "" and clears its bit.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clearAdjustmentMethodType() {
          this.bitField0 &= ~0x00000002;
          this.adjustmentMethodType = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance().getAdjustmentMethodType();
          this.onChanged();
          return this;
        }

        /**
         * Stores unvalidated bytes for field 2.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setAdjustmentMethodTypeBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000002;
          this.adjustmentMethodType = value;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x4 for field 3.
         */
        @Override
        public boolean hasPhysicalTextureType() {
          return (this.bitField0 & 0x00000004) == 0x00000004;
        }

        /**
         * Lazy decode with caching.
         */
        @Override
        public String getPhysicalTextureType() {
          final Object ref = this.physicalTextureType;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.physicalTextureType = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Bytes for field 3, cached.
         */
        @Override
        public ByteString getPhysicalTextureTypeBytes() {
          final Object ref = this.physicalTextureType;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.physicalTextureType = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected; presence bit 0x4 is set.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setPhysicalTextureType(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000004;
          this.physicalTextureType = value;
          this.onChanged();
          return this;
        }

        /**
         * Resets field 3 and clears its bit.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clearPhysicalTextureType() {
          this.bitField0 &= ~0x00000004;
          this.physicalTextureType = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance().getPhysicalTextureType();
          this.onChanged();
          return this;
        }

        /**
         * Unvalidated bytes for field 3.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setPhysicalTextureTypeBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000004;
          this.physicalTextureType = value;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x8 for priority.
         */
        @Override
        public boolean hasPriority() {
          return (this.bitField0 & 0x00000008) == 0x00000008;
        }

        @Override
        public int getPriority() {
          return this.priority;
        }

        /**
         * Sets presence even for 0, so setPriority(0) writes field 4 as 2 bytes.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setPriority(
            final int value) {
          this.bitField0 |= 0x00000008;
          this.priority = value;
          this.onChanged();
          return this;
        }

        /**
         * Back to 0 with presence cleared.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clearPriority() {
          this.bitField0 &= ~0x00000008;
          this.priority = 0;
          this.onChanged();
          return this;
        }

        /**
         * Bit 0x10 for desc.
         */
        @Override
        public boolean hasDesc() {
          return (this.bitField0 & 0x00000010) == 0x00000010;
        }

        /**
         * Lazy decode with caching.
         */
        @Override
        public String getDesc() {
          final Object ref = this.desc;
          if (!(ref instanceof String)) {
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              this.desc = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        /**
         * Bytes for desc, cached.
         */
        @Override
        public ByteString getDescBytes() {
          final Object ref = this.desc;
          if (ref instanceof String) {
            final ByteString b = ByteString.copyFromUtf8((String) ref);
            this.desc = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Null is rejected; presence bit 0x10 is set.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setDesc(
            final String value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000010;
          this.desc = value;
          this.onChanged();
          return this;
        }

        /**
         * Resets desc to "" and clears its bit.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder clearDesc() {
          this.bitField0 &= ~0x00000010;
          this.desc = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance().getDesc();
          this.onChanged();
          return this;
        }

        /**
         * Unvalidated bytes for desc.
         */
        public InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder setDescBytes(
            final ByteString value) {
          if (value == null) {
            throw new NullPointerException();
          }
          this.bitField0 |= 0x00000010;
          this.desc = value;
          this.onChanged();
          return this;
        }

        /**
         * Same descriptor as AdjustmentMethod.getDescriptor.
         */
        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return InternalChromaDeviceMessage.adjustmentMethodDescriptor;
        }

        /**
         * The method accessor table, shared with the message class.
         */
        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return InternalChromaDeviceMessage.adjustmentMethodAccessorTable.ensureFieldAccessorsInitialized(InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.class,
              InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder.class
          );
        }

        /**
         * The flag check has no body because this type has no nested message fields that could
         * need an eager builder.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
          }
        }

      }
    }

    /**
     * Read-only view shared by AdjustmentMethod and its Builder, so code can read either without
     * building; each has/get pair follows the presence rules of the implementing class.
     */
    public interface AdjustmentMethodOrBuilder extends MessageOrBuilder {
      boolean hasAdjustmentMethodData();

      String getAdjustmentMethodData();

      ByteString getAdjustmentMethodDataBytes();

      boolean hasAdjustmentMethodType();

      String getAdjustmentMethodType();

      ByteString getAdjustmentMethodTypeBytes();

      boolean hasPhysicalTextureType();

      String getPhysicalTextureType();

      ByteString getPhysicalTextureTypeBytes();

      boolean hasPriority();

      int getPriority();

      boolean hasDesc();

      String getDesc();

      ByteString getDescBytes();
    }

    /**
     * Read-only view of a batch or batch builder; the OrBuilder list and element methods let
     * callers read nested builders without building them.
     */
    public interface ChromaBatchOrBuilder extends MessageOrBuilder {

      boolean hasBatchNumber();

      int getBatchNumber();

      List<AdjustmentMethod> getAdjustmentMethodsList();

      AdjustmentMethod getAdjustmentMethods(int index);

      int getAdjustmentMethodsCount();

      List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList();

      AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(int index);
    }

    /**
     * Read-only view of a calibration or its builder; getBatch returns a message while
     * getBatchOrBuilder may return a live nested builder.
     */
    public interface ChromaCalibrationOrBuilder extends MessageOrBuilder {

      boolean hasDataJson();

      String getDataJson();

      ByteString getDataJsonBytes();

      boolean hasPriority();

      int getPriority();

      boolean hasCalColorSetName();

      String getCalColorSetName();

      ByteString getCalColorSetNameBytes();

      boolean hasCalColorSetReferenceDataJson();

      String getCalColorSetReferenceDataJson();

      ByteString getCalColorSetReferenceDataJsonBytes();

      boolean hasBatch();

      ChromaDevice.ChromaBatch getBatch();

      ChromaDevice.ChromaBatchOrBuilder getBatchOrBuilder();
    }
  }

  /**
   * Read-only view of a device or its builder; on a builder the list getters reflect its current,
   * unbuilt state.
   */
  public interface ChromaDeviceOrBuilder extends MessageOrBuilder {
    boolean hasSerial();

    String getSerial();

    ByteString getSerialBytes();

    boolean hasChromaModel();

    String getChromaModel();

    ByteString getChromaModelBytes();

    boolean hasUpdatedAt();

    int getUpdatedAt();

    List<ChromaDevice.ChromaCalibration> getCalibrationsList();

    ChromaDevice.ChromaCalibration getCalibrations(int index);

    int getCalibrationsCount();

    List<? extends ChromaDevice.ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList();

    ChromaDevice.ChromaCalibrationOrBuilder getCalibrationsOrBuilder(int index);
  }
}
