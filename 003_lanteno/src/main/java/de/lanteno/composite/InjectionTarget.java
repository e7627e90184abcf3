/*
 * Pairs a reflective member with the sites whose values it needs and resolves all of them against
 * a chain of resolvers. The result is the argument array that Composite.populate writes to a field
 * or passes to a method.
 */
package de.lanteno.composite;

import com.google.common.base.Preconditions;

import de.lanteno.inject2.InjectionSite;
import de.lanteno.inject2.Resolver;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class InjectionTarget {

    private final Member member;
    private final Set<InjectionSite> injectionPoints;

    InjectionTarget(final Member member, final InjectionSite injectionPoint) {

        Preconditions.checkNotNull(member);
        Preconditions.checkNotNull(injectionPoint);

        this.member = member;
        // A single site yields a one-element argument array, which field injection reads at index
        // 0.
        this.injectionPoints = Collections.singleton(injectionPoint);
    }

    InjectionTarget(final Member member, final Set<InjectionSite> injectionPoints) {

        Preconditions.checkNotNull(member);
        Preconditions.checkNotNull(injectionPoints);

        this.member = member;
        this.injectionPoints = injectionPoints;
    }

    Member getMember() {
        return member;
    }

    Set<InjectionSite> getInjectionPoints() {
        return injectionPoints;
    }

    /**
     * Arguments follow the set's iteration order, so a method taking several values needs a set
     * ordered like its parameters; an optional site with no value contributes null.
     */
    Object[] resolveArguments(final Resolver... resolvers) {

        final List<Object> arguments = new ArrayList<>();
        for (final InjectionSite injectionPoint : injectionPoints) {

            final Object argument = Injections.resolve(injectionPoint, resolvers);
            if (argument == null && !injectionPoint.isOptional()) {
                throw new RuntimeException("no injection for non-optional injection point " + injectionPoint + " on member " + getMember().getDeclaringClass().getName() + "." + getMember().getName());
            }
            arguments.add(argument);
        }
        return arguments.toArray();
    }
}
