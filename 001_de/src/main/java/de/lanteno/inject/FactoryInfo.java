package de.lanteno.inject;

import java.util.List;

/**
 * The reflection scan of one class: how to construct it and which fields and methods to inject.
 */
class FactoryInfo {

    InjectionSite constructorInjection;
    List<InjectionSite> fieldInjections;
    List<InjectionSite> methodInjections;
}
