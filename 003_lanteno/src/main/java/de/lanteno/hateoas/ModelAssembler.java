/*
 * Contract for building one entity's model; AbstractModelAssembler passes embedded as true when
 * converting collections.
 */
package de.lanteno.hateoas;

import jakarta.annotation.Nullable;

import org.springframework.hateoas.EntityModel;

/**
 * Transforms entities into models (DTOs).
 */
public interface ModelAssembler<E, R, P extends LinkArguments> {

    EntityModel<R> toModel(E entity, boolean embedded, @Nullable P parameters);

}
