/*
 * Binds Win32 file and volume functions and constants. The access, sharing and
 * creation-disposition ints are each read once from native functions while the class initializes,
 * and the two enums likewise take their numbers from the native value(). toDriveLetters turns
 * drive bit masks, from GetLogicalDrives or from a Dbt volume broadcast, into letter lists.
 * findFrameworkExecutable wraps GetVolumeInformation with a buffer it allocates and frees in a
 * finally block.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.util.ArrayList;
import java.util.List;

@PlatformTarget(name = "Windows.h")
public class FileApi extends Library{

    /**
     * Volume capability bits, as reported through GetVolumeInformation's flags output.
     */
    @PlatformTarget(name = "Windows.h")
    public enum FileSystemFlag implements IntEnum<FileSystemFlag> {

        FILE_CASE_PRESERVED_NAMES,
        FILE_CASE_SENSITIVE_SEARCH,
        FILE_FILE_COMPRESSION,
        FILE_NAMED_STREAMS,
        FILE_PERSISTENT_ACLS,
        FILE_READ_ONLY_VOLUME,
        FILE_SEQUENTIAL_WRITE_ONCE,
        FILE_SUPPORTS_ENCRYPTION,
        FILE_SUPPORTS_EXTENDED_ATTRIBUTES,
        FILE_SUPPORTS_HARD_LINKS,
        FILE_SUPPORTS_OBJECT_IDS,
        FILE_SUPPORTS_OPEN_BY_FILE_ID,
        FILE_SUPPORTS_REPARSE_POINTS,
        FILE_SUPPORTS_SPARSE_FILES,
        FILE_SUPPORTS_TRANSACTIONS,
        FILE_SUPPORTS_USN_JOURNAL,
        FILE_UNICODE_ON_DISK,
        FILE_VOLUME_IS_COMPRESSED,
        FILE_VOLUME_QUOTAS;

        @Override
        public native int value();

        /**
         * Matches a single exact value only: a mask that combines two flags equals neither of them
         * and gives null, so test each flag's value() with a bitwise AND instead.
         */
        public static FileSystemFlag fromValue(int value) {
            for(FileSystemFlag flag : FileSystemFlag.values()) {
                if(flag.value() == value) {
                    return flag;
                }
            }
            return null;
        }
    }

    /**
     * Classifies a root path; use fromValue on the int that GetDriveType returns.
     */
    @PlatformTarget(name = "Windows.h")
    public enum DriveType implements IntEnum<DriveType> {
        DRIVE_UNKNOWN,
        DRIVE_NO_ROOT_DIR,
        DRIVE_REMOVABLE,
        DRIVE_FIXED,
        DRIVE_REMOTE,
        DRIVE_CDROM,
        DRIVE_RAMDISK;

        @Override
        public native int value();

        /**
         * Unknown numbers give null.
         */
        public static DriveType fromValue(int value) {
            for(DriveType type : DriveType.values()) {
                if(type.value() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each constant is filled once at class initialization from its native function below. The
     * constants combine with bitwise OR for CreateFile, for example genericRead | genericWrite.
     */
    public static final int fileShareDelete = FILE_SHARE_DELETE();
    @NativeFunction
    private static native int FILE_SHARE_DELETE();


    public static final int fileShareRead = FILE_SHARE_READ();
    @NativeFunction
    private static native int FILE_SHARE_READ();


    public static final int fileShareWrite = FILE_SHARE_WRITE();
    @NativeFunction
    private static native int FILE_SHARE_WRITE();


    public static final int genericRead = GENERIC_READ();
    @NativeFunction
    private static native int GENERIC_READ();


    public static final int genericWrite = GENERIC_WRITE();
    @NativeFunction
    private static native int GENERIC_WRITE();


    public static final int createAlways = CREATE_ALWAYS();
    @NativeFunction
    private static native int CREATE_ALWAYS();


    public static final int createNew = CREATE_NEW();
    @NativeFunction
    private static native int CREATE_NEW();


    public static final int openAlways = OPEN_ALWAYS();
    @NativeFunction
    private static native int OPEN_ALWAYS();


    public static final int openExisting = OPEN_EXISTING();
    @NativeFunction
    private static native int OPEN_EXISTING();


    public static final int truncateExisting = TRUNCATE_EXISTING();
    @NativeFunction
    private static native int TRUNCATE_EXISTING();


    /**
     * <p>Retrieves a volume GUID path for the volume that is associated with the specified volume mount point (drive letter, volume GUID path, or mounted folder).</p>
     */
    public static native int GetVolumeNameForVolumeMountPoint(@NativeAlias(name = "LPCTSTR") String lpszVolumeMountPoint, @NativeAlias(name = "LPCTSTR") BytePointer lpszVolumeName, @NativeAlias(name = "DWORD") int cchBufferLength);

    /**
     * Returns a bit mask of present drives, with bit 0 standing for A.
     */
    public static native int GetLogicalDrives();

    /**
     * Gives the present drive letters in alphabetical order.
     */
    public static List<Character> getLibraryPrefix() {
        return toDriveLetters(GetLogicalDrives());
    }

    /**
     * Tests bits 0 through 25 only, so higher bits are ignored. For a mask of 12 (binary 1100) the
     * result is [C, D]; a zero mask gives an empty list.
     */
    static List<Character> toDriveLetters(int driveBitMask) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        List<Character> result = new ArrayList<>();
        // i never exceeds 25, so 1 << i stays a positive int and charAt stays inside the alphabet.
        for(int i = 0; i <= 25; i++) {
            if((driveBitMask & (1 << i)) != 0) {
                result.add(alphabet.charAt(i));
            }
        }
        return result;
    }

    /**
     * The result maps to a DriveType through DriveType.fromValue.
     */
    public native static int GetDriveType(@NativeAlias(name = "LPCTSTR") String windowsFilePath);


    /**
     * Passes its own 250-character buffer as the volume name output of GetVolumeInformation and
     * reads the text back; every other output is left null, so only that buffer is filled.
     */
    public static String findFrameworkExecutable(@NativeAlias(name = "LPCTSTR") String lpRootPathName) {
        // 250 UTF-16 characters
        BytePointer executableRelativePath = BytePointer.allocate(250L*2);
        // Counts characters, not bytes: 250 UTF-16 units fit the 500 bytes allocated above.
        int bufferElementCount = 250;
        try {
            // The returned status is not checked before the buffer is read.
            GetVolumeInformation(lpRootPathName, executableRelativePath, bufferElementCount, null, null, null, null, 0);
            // Reads with the same 250-unit bound that the native call received.
            return executableRelativePath.readUtf16(bufferElementCount);
        } finally {
            // Frees the native buffer whether the call or the read throws or succeeds.
            STDLib.release(executableRelativePath);
        }

    }

    /**
     * Null pointers stand for outputs the caller does not want; each size argument must match its
     * buffer in characters.
     */
    public static native int GetVolumeInformation(
            @NativeAlias(name = "LPCTSTR") String lpRootPathName,
            @NativeAlias(name = "LPTSTR") BytePointer lpVolumeNameBuffer,
            @NativeAlias(name = "DWORD") int nVolumeNameSize,
            @NativeAlias(name = "LPDWORD") IntPointer lpVolumeSerialNumber,
            @NativeAlias(name = "LPDWORD") IntPointer lpMaximumComponentLength,
            @NativeAlias(name = "LPDWORD") IntPointer lpFileSystemFlags,
            @NativeAlias(name = "LPTSTR") BytePointer lpFileSystemNameBuffer,
            @NativeAlias(name = "DWORD") int nFileSystemNameSize
    );

    /**
     * The access, share and creation arguments take the int constants above; null pointers may be
     * passed for the security attributes and the template.
     */
    public static native Winuser.HANDLE CreateFile(
            @NativeAlias(name = "LPCTSTR") String lpFileName,
            @NativeAlias(name = "DWORD") int dwDesiredAccess,
            @NativeAlias(name = "DWORD") int dwShareMode,
            @NativeAlias(name = "LPSECURITY_ATTRIBUTES") Pointer<?> lpSecurityAttributes,
            @NativeAlias(name = "DWORD") int dwCreationDisposition,
            @NativeAlias(name = "DWORD") int dwFlagsAndAttributes,
            @NativeAlias(name = "LPSECURITY_ATTRIBUTES") Pointer<?> hTemplateFile
    );

}
