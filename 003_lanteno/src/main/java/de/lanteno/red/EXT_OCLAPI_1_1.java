/*
 * Owns a native handle made by create. delete passes the handle to the native delete call,
 * skipping a null object or a zero handle, and leaves the Java object unchanged.
 */
package de.lanteno.red;

public class EXT_OCLAPI_1_1 {
    
    final long peer;
    
    EXT_OCLAPI_1_1(long peer) {
        this.peer = peer;
    }
    
    public static EXT_OCLAPI_1_1 create() {
        final long newOCLAPI0 = newOCLAPI0();
        return new EXT_OCLAPI_1_1(newOCLAPI0);
    }

    native private static long newOCLAPI0();

    public static void delete(EXT_OCLAPI_1_1 self) {
        if(self != null && self.peer != 0l) {
            deleteOCLAPI(self.peer);
        }
    }

    native private static void deleteOCLAPI(long ptr);
}
