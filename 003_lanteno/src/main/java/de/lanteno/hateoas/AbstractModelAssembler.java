/*
 * Base for turning entities into Spring HATEOAS models tied to one MVC controller.
 * toCollectionModel converts each entity through the subclass's toModel with embedded set to true,
 * then attaches a self link built from the controller mapping and a "collection" link derived from
 * the same URI. Subclasses shape those links through customizeLinkBuilder and templateVariables,
 * which do nothing by default, and toModelWithId adds an id segment for single items. Optional
 * LinkArguments fill the controller's mapping; without them an empty argument array is used.
 */
package de.lanteno.hateoas;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.TemplateVariables;
import org.springframework.hateoas.UriTemplate;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractModelAssembler<E, R, P extends LinkArguments> implements ModelAssembler<E, R, P> {

    protected final Class<?> controllerClass;
    protected final Class<R> modelClass;

    public AbstractModelAssembler(Class<?> controllerClass, Class<R> modelClass) {
        Assert.notNull(controllerClass, "Controller class must not be null");
        Assert.notNull(modelClass, "EntityModel type must not be null");

        this.controllerClass = controllerClass;
        this.modelClass = modelClass;
    }

    public CollectionModel<EntityModel<R>> toCollectionModel(Iterable<E> entities, @Nullable P parameters) {
        List<EntityModel<R>> list = toModels(entities, parameters);

        // Only the customized self link goes into the model; this plain one is the base URI for
        // both links.
        var selfLink = selfLink(parameters);
        var selfLinkParmas = selfLinkWithParams(selfLink, entities, parameters);
        var collectionLink = collectionLink(selfLink, entities, parameters);

        return CollectionModel.of(list, selfLinkParmas, collectionLink);
    }

    protected List<EntityModel<R>> toModels(Iterable<E> entities, @Nullable P parameters) {
        Assert.notNull(entities, "Entities must not be null");

        List<EntityModel<R>> list = new ArrayList<>();
        for (E e : entities) {
            list.add(toModel(e, true, parameters));
        }

        return list;
    }

    protected Link selfLink(@Nullable P parameters) {
        var builder = WebMvcLinkBuilder.linkTo(controllerClass, parameters != null ? parameters.getArguments() : new Object[]{});
        return builder.withSelfRel();
    }

    protected Link selfLinkWithParams(Link selfLink, Iterable<E> entities, @Nullable P parameters) {
        var builder = UriComponentsBuilder.fromUriString(selfLink.getHref());

        customizeLinkBuilder(builder, entities, parameters);

        // With the default no-op customizer this yields the same href as selfLink, now wrapped as
        // a template link with rel self.
        return Link.of(UriTemplate.of(builder.build().encode().toUriString()), IanaLinkRelations.SELF);
    }

    /**
     * Customize the component builder before the self link is created.
     *
     * <p>Default implementation is empty.
     */
    protected void customizeLinkBuilder(UriComponentsBuilder builder, Iterable<E> entities, @Nullable P parameters) {}

    protected Link collectionLink(Link selfLink, Iterable<E> entities, @Nullable P parameters) {
        var componentsBuilder = UriComponentsBuilder.fromUriString(selfLink.getHref());
        var components = componentsBuilder.build();
        var variables = templateVariables(components, entities, parameters);
        // A null result from templateVariables selects a plain encoded link; otherwise the
        // unencoded components string becomes a template with those variables appended, e.g. a
        // request-parameter variable named page makes the link read like .../items{?page}.
        if (variables != null) {
            return Link.of(UriTemplate.of(components.toString()).with(variables), "collection");
        }

        return Link.of(components.encode().toUriString(), "collection");
    }

    protected TemplateVariables templateVariables(
            UriComponents uriComponents, Iterable<E> entities, @Nullable P parameters) {
        return null;
    }

    /**
     * Single models are built with embedded false and no link arguments.
     */
    public EntityModel<R> toModel(E entity) {
        return toModel(entity, false, null);
    }

    public EntityModel<R> toModel(E entity, @Nullable P parameters) {
        return toModel(entity, false, parameters);
    }

    protected EntityModel<R> toModelWithId(@Nonnull Object id, @Nonnull E entity) {
        return toModelWithId(id, entity, null);
    }

    /**
     * Checks entity before id, so when both are null the message names the entity. The link is the
     * controller mapping filled with the parameters' arguments plus one path segment for the id.
     */
    protected EntityModel<R> toModelWithId(@Nonnull Object id, @Nonnull E entity, @Nullable P parameters) {
        Preconditions.checkNotNull(entity, "Entity must not be null");
        Preconditions.checkNotNull(id, "ID must not be null");

        R model = createModel(entity);

        var builder = WebMvcLinkBuilder.linkTo(controllerClass, parameters != null ? parameters.getArguments() : new Object[]{}).slash(id);
        var selfLink = builder.withSelfRel();
        return EntityModel.of(model, selfLink);
    }

    /**
     * The default ignores the entity and returns a new modelClass instance from its no-arg
     * constructor; BeanUtils throws BeanInstantiationException when that cannot be done.
     */
    protected R createModel(E entity) {
        return BeanUtils.instantiateClass(modelClass);
    }

}
