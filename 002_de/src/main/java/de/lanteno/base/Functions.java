package de.lanteno.base;

import com.google.common.base.Function;

/**
 * Some infrastructure methods regarding Guava.
 */
public class Functions {

    /**
     * Function that returns {@link de.lanteno.base.Named2#getName()}.
     */
    public static Function<Named2, String> nameFunction() {
        // Returns a new instance on each call. A null input throws NullPointerException when the
        // function is applied.
        return new NameFunction();
    }

    /**
     * Identity function yielding result type T.
     *
     * @param resultType dummy
     * @return function returning its input unchanged
     */
    public static <S, T> Function<S, T> identity(Class<T> resultType) {
        // resultType only fixes T at the call site and is never read. The cast from S to T is
        // unchecked.
        return new IdentityFunction();
    }

}
