/*
 * Runs the JNI code generator on real binding classes into temporary folders and checks the C
 * sources and headers it writes by searching their text. Each test covers one rule: per-field
 * accessors and platform-guarded includes for a struct, and constants kept apart from the single
 * size function. Others cover element-wise setters for array fields, output paths under a package
 * prefix, and hand-written natives being left out. The last two cover generation for a whole
 * package and for the framework bindings.
 */
package de.lanteno.jni.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.apple.frameworks.jni.FrameworkCopier;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.Platform;
import de.lanteno.jni.win32.WNDCLASSEX;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.media.av.opencl.jni.cl_image_format;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeGeneratorTest {

    @Test
    void aStructBindingGivesItsJniAccessorsAndTheHeadersItNames(@TempDir Path dir) throws IOException {
        // Without a package prefix, generate writes SimpleName.c and SimpleName.h directly into
        // the given folder.
        CodeGenerator.forClass(cl_image_format.class).generate(dir.toFile());

        String source = Files.readString(dir.resolve("cl_image_format.c"));
        // Each underscore in cl_image_format appears as _1 in the symbol, which is JNI's escape
        // for '_' in names.
        assertTrue(source.contains("JNIEXPORT jlong JNICALL Java_de_lanteno_media_av_opencl_jni_cl_1image_1format_SIZEOF(JNIEnv *env, jclass cls)"), source);
        assertTrue(source.contains("s->image_channel_order = to_c_enum(env, image_channel_order);"), source);
        String header = Files.readString(dir.resolve("cl_image_format.h"));
        // The include is wrapped in the macro of Platform.MacOS, so it is compiled only on that
        // platform.
        assertTrue(header.contains("#ifdef " + Platform.MacOS.getMacro() + "\n#include \"OpenCL/opencl.h\"\n#endif"), header);
    }

    @Test
    void aStructsConstantsGiveTheirValuesAndOnlyItsSizeFunctionTheSize(@TempDir Path dir) throws IOException {
        CodeGenerator.forClass(AVCodecContext.class).generate(dir.toFile());

        String source = Files.readString(dir.resolve("AVCodecContext.c"));
        assertTrue(source.contains("return to_java_primitive(env, AV_CODEC_FLAG_GLOBAL_HEADER);"), source);
        // Splitting on one occurrence gives two pieces, so a length of 2 means
        // sizeof(AVCodecContext) appears exactly once, in the size function, and no constant
        // getter uses it.
        assertEquals(2, source.split("sizeof\\(AVCodecContext\\)").length, source);
    }

    @Test
    void aSetterOfAnArrayFieldFillsTheFieldsElements(@TempDir Path dir) throws IOException {
        CodeGenerator.forClass(AVFrame.class).generate(dir.toFile());

        String source = Files.readString(dir.resolve("AVFrame.c"));
        // The memcpy copies the whole fixed-size array, sizeof(s->linesize) bytes, while the data
        // field gets no direct assignment.
        assertTrue(source.contains("memcpy(s->linesize, to_c_primitive_array(env, linesize), sizeof(s->linesize));"), source);
        assertFalse(source.contains("s->data = "), source);
    }

    @Test
    void withAPackagePrefixFilesGoBelowThePackageRestPath(@TempDir Path dir) {
        CodeGenerator.forClass(cl_image_format.class).withPackagePrefix("av").generate(dir.toFile());

        // With the prefix "av", package de.lanteno.media.av.opencl.jni loses everything up to and
        // including av, which leaves the folder path opencl/jni.
        assertTrue(Files.exists(dir.resolve("opencl/jni/cl_image_format.c")));
    }

    @Test
    void handWrittenNativesAreLeftToTheirOwnCode(@TempDir Path dir) throws IOException {
        CodeGenerator.forClass(WNDCLASSEX.class).generate(dir.toFile());

        String source = Files.readString(dir.resolve("WNDCLASSEX.c"));
        assertTrue(source.contains("lpfnWndProc"), source);
        // The struct's function-pointer field still gets generated glue, but this native must not
        // appear in the generated file.
        assertFalse(source.contains("createGlobalRef0"), source);
        CodeGenerator.forClass(Winuser.class).generate(dir.toFile());
        // A Winuser constant is returned to Java as a pointer to the address of its C symbol.
        assertTrue(Files.readString(dir.resolve("Winuser.c")).contains("to_java_pointer(env, &GUID_IO_MEDIA_ARRIVAL);"));
    }

    @Test
    void theProResBindingsGiveTheirLibraryGlue(@TempDir Path dir) throws IOException {
        // forPackage collects the bindings in the package through the class loader, and
        // generateInto receives the same folder for both of its outputs here.
        CodeGenerator.forPackage(getClass().getClassLoader(), "de.lanteno.prores").generateInto(dir.toFile(), dir.toFile());

        String writer = Files.readString(dir.resolve("ProResFileWriter.c"));
        assertFalse(writer.contains("PRSampleBufferDeallocatorCreate"), writer);
        assertTrue(Files.readString(dir.resolve("ProResTypes.c")).contains("PRRelease"));
    }

    @Test
    void theAppleBindingsGiveTheirGlueWithoutTheirHandWrittenNatives(@TempDir Path dir) throws IOException {
        // main takes the two folders as its arguments and writes glue below jni/<framework>/; the
        // checks read one .m file and two .c files from there.
        FrameworkCopier.main(new String[] {dir.toString(), dir.toString()});

        String event = Files.readString(dir.resolve("jni/appkit/NSEvent.m"));
        assertFalse(event.contains("newDragEvent"), event);
        assertTrue(Files.exists(dir.resolve("jni/coremedia/CMSampleBuffer.c")));
        // The function's pointer argument is converted from Java with to_c_pointer.
        assertTrue(Files.readString(dir.resolve("jni/coremedia/CMTime.c"))
                .contains("CMTimeMakeFromDictionary(to_c_pointer(env, arg0))"));
    }
}
