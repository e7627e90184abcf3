/*
 * Lists the memory kinds an image can live in, each with the integer passed to native calls.
 */
package de.lanteno.arriraw;

public class MemoryTypes {

    public enum MemoryType {
        HOST_MEM(0),
        CUDA_MEM(1),
        OPENCL_MEM(2),
        TEXTURE_MEM(3);

        public final int value;

        MemoryType(int value) {
            this.value = value;
        }

    }
}
