/*
 * Stand-in for the maker's imageio library (the natives of de.lanteno.imageio.oiio.ImageInput and
 * ImageSpec, its image reader over OpenImageIO), which is not here. It reads PNG and JPEG stills
 * through the libraries Debian serves (libpng, libjpeg-turbo's libjpeg, and libexif for the Exif
 * block of either), linked through pkg-config (the names are in the file pkg-config beside this
 * one) by stubs/native/build.sh into <out>/imageio/lib/libimageio.so. It holds what RawImageSource
 * calls: a spec of attributes handed to open (the raw decoder's settings, which no format here
 * reads), open (the header: size, channels after expanding palettes and transparency to 8 bits, the
 * Exif attributes the caller reads), the format name ("png", "jpeg"), the image's spec, reading the
 * image as 8-bit samples with the caller's pixel and row strides, and the error texts. Other formats
 * (raw camera stills among them) do not open: open reports the format is not read here.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <png.h>
#include <libexif/exif-data.h>

typedef struct attr {
    char *name;
    char type; /* 'i', 'f' or 's' */
    int i;
    float f;
    char *s;
    struct attr *next;
} attr;

typedef struct {
    int width, height, nchannels;
    attr *attrs;
} spec;

typedef struct {
    char *file;
    const char *format;
    spec spec;
    char error[512];
} input;

static __thread char global_error[512];

static attr *find_attr(spec *s, const char *name) {
    attr *a;
    for (a = s->attrs; a && strcmp(a->name, name); a = a->next);
    return a;
}

static attr *set_attr(spec *s, const char *name, char type) {
    attr *a = find_attr(s, name);
    if (!a) {
        a = calloc(1, sizeof(attr));
        a->name = strdup(name);
        a->next = s->attrs;
        s->attrs = a;
    }
    free(a->s);
    a->s = NULL;
    a->type = type;
    return a;
}

static void free_spec(spec *s) {
    while (s->attrs) {
        attr *next = s->attrs->next;
        free(s->attrs->name);
        free(s->attrs->s);
        free(s->attrs);
        s->attrs = next;
    }
}

/* The Exif tags the callers read, under the attribute names they ask for. */
static const struct { ExifTag tag; const char *name; } exif_names[] = {
    {EXIF_TAG_ORIENTATION, "Orientation"},
    {EXIF_TAG_MAKE, "Make"},
    {EXIF_TAG_MODEL, "Model"},
    {EXIF_TAG_DATE_TIME_ORIGINAL, "Exif:DateTimeOriginal"},
    {EXIF_TAG_EXPOSURE_TIME, "ExposureTime"},
    {EXIF_TAG_FNUMBER, "FNumber"},
    {EXIF_TAG_FOCAL_LENGTH, "FocalLength"},
    {EXIF_TAG_ISO_SPEED_RATINGS, "Exif:ISOSpeedRatings"},
};

/* data: an Exif block starting with "Exif\0\0". */
static void read_exif(spec *s, const unsigned char *data, unsigned size) {
    ExifData *ed = exif_data_new_from_data(data, size);
    if (!ed) {
        return;
    }
    ExifByteOrder order = exif_data_get_byte_order(ed);
    for (size_t k = 0; k < sizeof(exif_names) / sizeof(exif_names[0]); k++) {
        ExifEntry *e = exif_data_get_entry(ed, exif_names[k].tag);
        if (!e || !e->components) {
            continue;
        }
        switch (e->format) {
        case EXIF_FORMAT_SHORT:
            set_attr(s, exif_names[k].name, 'i')->i = exif_get_short(e->data, order);
            break;
        case EXIF_FORMAT_LONG:
            set_attr(s, exif_names[k].name, 'i')->i = (int) exif_get_long(e->data, order);
            break;
        case EXIF_FORMAT_RATIONAL: {
            ExifRational r = exif_get_rational(e->data, order);
            if (r.denominator) {
                set_attr(s, exif_names[k].name, 'f')->f = (float) r.numerator / r.denominator;
            }
            break;
        }
        case EXIF_FORMAT_ASCII:
            set_attr(s, exif_names[k].name, 's')->s = strndup((const char *) e->data, e->size);
            break;
        default:
            break;
        }
    }
    exif_data_unref(ed);
}

/* libjpeg: errors jump back to the caller with the library's message. */
typedef struct {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
    char *error;
} jpeg_error;

static void jpeg_error_exit(j_common_ptr cinfo) {
    jpeg_error *err = (jpeg_error *) cinfo->err;
    char message[JMSG_LENGTH_MAX];
    cinfo->err->format_message(cinfo, message);
    snprintf(err->error, 512, "%s", message);
    longjmp(err->jump, 1);
}

/* Reads the header (and Exif) into the spec; with rows, decodes the image into rows. */
static int read_jpeg(input *in, FILE *fp, unsigned char *rows, long xstride, long ystride) {
    struct jpeg_decompress_struct cinfo;
    jpeg_error err;
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_error_exit;
    err.error = in->error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        return 0;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, fp);
    jpeg_save_markers(&cinfo, JPEG_APP0 + 1, 0xFFFF);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = cinfo.num_components == 1 ? JCS_GRAYSCALE : JCS_RGB;
    if (!rows) {
        in->spec.width = cinfo.image_width;
        in->spec.height = cinfo.image_height;
        in->spec.nchannels = cinfo.num_components == 1 ? 1 : 3;
        for (jpeg_saved_marker_ptr m = cinfo.marker_list; m; m = m->next) {
            if (m->data_length > 6 && !memcmp(m->data, "Exif\0\0", 6)) {
                read_exif(&in->spec, m->data, m->data_length);
            }
        }
    } else {
        jpeg_start_decompress(&cinfo);
        int n = cinfo.output_components;
        JSAMPARRAY row = (*cinfo.mem->alloc_sarray)((j_common_ptr) &cinfo, JPOOL_IMAGE, cinfo.output_width * n, 1);
        while (cinfo.output_scanline < cinfo.output_height) {
            unsigned char *out = rows + (long) cinfo.output_scanline * ystride;
            jpeg_read_scanlines(&cinfo, row, 1);
            for (JDIMENSION x = 0; x < cinfo.output_width; x++) {
                memcpy(out + x * xstride, row[0] + (size_t) x * n, n);
            }
        }
        jpeg_finish_decompress(&cinfo);
    }
    jpeg_destroy_decompress(&cinfo);
    return 1;
}

static void png_error_fn(png_structp png, png_const_charp message) {
    snprintf(png_get_error_ptr(png), 512, "%s", message);
    png_longjmp(png, 1);
}

static void png_warning_fn(png_structp png, png_const_charp message) {
}

/* As read_jpeg: samples come as 8 bits, palettes as RGB, transparency as an alpha channel. */
static int read_png(input *in, FILE *fp, unsigned char *rows, long xstride, long ystride) {
    png_structp png = png_create_read_struct(PNG_LIBPNG_VER_STRING, in->error, png_error_fn, png_warning_fn);
    png_infop info = png ? png_create_info_struct(png) : NULL;
    unsigned char *volatile row = NULL;
    if (!info) {
        snprintf(in->error, sizeof(in->error), "%s: out of memory", in->file);
        png_destroy_read_struct(&png, NULL, NULL);
        return 0;
    }
    if (setjmp(png_jmpbuf(png))) {
        free(row);
        png_destroy_read_struct(&png, &info, NULL);
        return 0;
    }
    png_init_io(png, fp);
    png_read_info(png, info);
    png_set_expand(png);
    png_set_strip_16(png);
    int passes = png_set_interlace_handling(png);
    png_read_update_info(png, info);
    int n = png_get_channels(png, info);
    png_uint_32 width = png_get_image_width(png, info), height = png_get_image_height(png, info);
    if (!rows) {
        png_uint_32 size;
        png_bytep exif;
        in->spec.width = width;
        in->spec.height = height;
        in->spec.nchannels = n;
        if (png_get_eXIf_1(png, info, &size, &exif) && size > 0) {
            unsigned char *block = malloc(size + 6);
            memcpy(block, "Exif\0\0", 6);
            memcpy(block + 6, exif, size);
            read_exif(&in->spec, block, size + 6);
            free(block);
        }
    } else {
        /* Each pass of an interlaced image reads every row back, so the rows stay packed until the last. */
        row = malloc((size_t) width * n * (passes > 1 ? height : 1));
        for (int pass = 0; pass < passes; pass++) {
            for (png_uint_32 y = 0; y < height; y++) {
                unsigned char *packed = row + (passes > 1 ? (size_t) y * width * n : 0);
                png_read_row(png, packed, NULL);
                if (pass == passes - 1) {
                    for (png_uint_32 x = 0; x < width; x++) {
                        memcpy(rows + (long) y * ystride + x * xstride, packed + (size_t) x * n, n);
                    }
                }
            }
        }
        png_read_end(png, NULL);
        free(row);
    }
    png_destroy_read_struct(&png, &info, NULL);
    return 1;
}

/* Opens the file again for each read, as the header and the image are read at different times. */
static int read_file(input *in, unsigned char *rows, long xstride, long ystride) {
    FILE *fp = fopen(in->file, "rb");
    if (!fp) {
        snprintf(in->error, sizeof(in->error), "Could not open file \"%s\"", in->file);
        return 0;
    }
    int ok = !strcmp(in->format, "png") ? read_png(in, fp, rows, xstride, ystride)
                                        : read_jpeg(in, fp, rows, xstride, ystride);
    fclose(fp);
    return ok;
}

static char *to_string(JNIEnv *env, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *s = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) s);
    s[length] = 0;
    return s;
}

static jbyteArray to_bytes(JNIEnv *env, const char *s) {
    jsize length = (jsize) strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) s);
    return bytes;
}

/* ImageInput */

JNIEXPORT jlong JNICALL Java_de_lanteno_imageio_oiio_ImageInput_open0(JNIEnv *env, jclass cls, jbyteArray fileName, jlong config) {
    input *in = calloc(1, sizeof(input));
    unsigned char magic[8] = {0};
    in->file = to_string(env, fileName);
    FILE *fp = fopen(in->file, "rb");
    if (!fp) {
        snprintf(global_error, sizeof(global_error), "Could not open file \"%s\"", in->file);
    } else {
        size_t got = fread(magic, 1, sizeof(magic), fp);
        fclose(fp);
        if (got == 8 && !png_sig_cmp(magic, 0, 8)) {
            in->format = "png";
        } else if (got >= 3 && magic[0] == 0xFF && magic[1] == 0xD8 && magic[2] == 0xFF) {
            in->format = "jpeg";
        } else {
            snprintf(global_error, sizeof(global_error), "%s: not a PNG or JPEG image, the formats read here", in->file);
        }
    }
    if (in->format && !read_file(in, NULL, 0, 0)) {
        snprintf(global_error, sizeof(global_error), "%s", in->error);
        in->format = NULL;
    }
    if (!in->format) {
        free_spec(&in->spec);
        free(in->file);
        free(in);
        return 0;
    }
    return (jlong) (intptr_t) in;
}

JNIEXPORT jboolean JNICALL Java_de_lanteno_imageio_oiio_ImageInput_read_1image0(JNIEnv *env, jobject self, jlong peer, jlong buffer, jlong xstride, jlong ystride) {
    return read_file((input *) (intptr_t) peer, (unsigned char *) (intptr_t) buffer, (long) xstride, (long) ystride);
}

JNIEXPORT jboolean JNICALL Java_de_lanteno_imageio_oiio_ImageInput_close0(JNIEnv *env, jobject self, jlong peer) {
    return JNI_TRUE; /* no file stays open between reads */
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_imageio_oiio_ImageInput_format_1name0(JNIEnv *env, jobject self, jlong peer) {
    return to_bytes(env, ((input *) (intptr_t) peer)->format);
}

JNIEXPORT jlong JNICALL Java_de_lanteno_imageio_oiio_ImageInput_spec0(JNIEnv *env, jobject self, jlong peer) {
    return (jlong) (intptr_t) &((input *) (intptr_t) peer)->spec; /* the input's own, freed with it */
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_imageio_oiio_ImageInput_get_1error0(JNIEnv *env, jobject self, jlong peer) {
    return to_bytes(env, ((input *) (intptr_t) peer)->error);
}

JNIEXPORT void JNICALL Java_de_lanteno_imageio_oiio_ImageInput_destroy0(JNIEnv *env, jclass cls, jlong peer) {
    input *in = (input *) (intptr_t) peer;
    free_spec(&in->spec);
    free(in->file);
    free(in);
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_imageio_oiio_ImageInput_get_1error_1static0(JNIEnv *env, jclass cls) {
    return to_bytes(env, global_error);
}

/* ImageSpec */

JNIEXPORT jlong JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_create0__(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(spec));
}

JNIEXPORT void JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_dispose0(JNIEnv *env, jobject self, jlong peer) {
    free_spec((spec *) (intptr_t) peer);
    free((spec *) (intptr_t) peer);
}

JNIEXPORT jint JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_width0(JNIEnv *env, jobject self, jlong peer) {
    return ((spec *) (intptr_t) peer)->width;
}

JNIEXPORT jint JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_height0(JNIEnv *env, jobject self, jlong peer) {
    return ((spec *) (intptr_t) peer)->height;
}

JNIEXPORT jint JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_nchannels0(JNIEnv *env, jobject self, jlong peer) {
    return ((spec *) (intptr_t) peer)->nchannels;
}

JNIEXPORT void JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_attributei0(JNIEnv *env, jobject self, jlong peer, jbyteArray name, jint value) {
    char *n = to_string(env, name);
    set_attr((spec *) (intptr_t) peer, n, 'i')->i = value;
    free(n);
}

JNIEXPORT void JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_attributestr0(JNIEnv *env, jobject self, jlong peer, jbyteArray name, jbyteArray value) {
    char *n = to_string(env, name);
    set_attr((spec *) (intptr_t) peer, n, 's')->s = to_string(env, value);
    free(n);
}

JNIEXPORT jint JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_get_1int_1attribute0(JNIEnv *env, jobject self, jlong peer, jbyteArray name, jint defaultValue) {
    char *n = to_string(env, name);
    attr *a = find_attr((spec *) (intptr_t) peer, n);
    free(n);
    return a && a->type == 'i' ? a->i : defaultValue;
}

JNIEXPORT jfloat JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_get_1float_1attribute0(JNIEnv *env, jobject self, jlong peer, jbyteArray name, jfloat defaultValue) {
    char *n = to_string(env, name);
    attr *a = find_attr((spec *) (intptr_t) peer, n);
    free(n);
    return !a ? defaultValue : a->type == 'f' ? a->f : a->type == 'i' ? (jfloat) a->i : defaultValue;
}

JNIEXPORT jbyteArray JNICALL Java_de_lanteno_imageio_oiio_ImageSpec_get_1string_1attribute0(JNIEnv *env, jobject self, jlong peer, jbyteArray name, jbyteArray defaultValue) {
    char *n = to_string(env, name);
    attr *a = find_attr((spec *) (intptr_t) peer, n);
    free(n);
    return a && a->type == 's' ? to_bytes(env, a->s) : defaultValue;
}
