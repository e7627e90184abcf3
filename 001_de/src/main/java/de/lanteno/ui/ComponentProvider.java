package de.lanteno.ui;

import com.google.common.base.Strings;

import de.lanteno.inject.Binding2;
import de.lanteno.inject.Container2;
import de.lanteno.mediatool2.DisplayableListener;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider which creates a view and its controller through an injection container.
 * Fields of this provider annotated with {@link InjectedField} or {@link Inject} are bound in the container.
 * If the controller implements {@link ValueConsumer}, it receives the view.
 * If the controller implements {@link ComponentLifecycle} and the view is a {@link Component}, its lifecycle is attached to the view.
 * 
 * @param <C> the controller class
 * @param <V> the view class
 */
public abstract class ComponentProvider<C, V> implements Provider<V>
{
	protected static final Logger log = LoggerFactory.getLogger(ComponentProvider.class);
	
	private final Class<C> componentClass;
	private final Class<V> valueClass;

	public ComponentProvider(Class<C> componentClass, Class<V> valueClass)
	{
		this.componentClass = componentClass;
		this.valueClass = valueClass;
	}

	/**
	 * Each call builds a new container, so each call returns a new view and controller. Within one
	 * container, the controller is a single shared instance.
	 */
	public V get()
	{
		Container2 container = createInjector();
		
		// container will make this a singleton
		container.addModule(b -> b.bind(componentClass).asSingleton());
		
		V value = container.getInstance(valueClass);
		C component = container.getInstance(componentClass);
		
		// The view reaches the controller before the lifecycle is attached.
		if (component instanceof ValueConsumer<?>)
		{
			((ValueConsumer<V>)component).accept(value);
		}
		
		if (component instanceof ComponentLifecycle && value instanceof Component)
		{
			DisplayableListener.attach((ComponentLifecycle) component, (Component) value);
		}
		
		return value;
	}
	
	public V create()
	{
		return get();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Container2 createInjector()
	{
		Container2 inj = new Container2();
		inj.addModule(b ->
		{
			List<Field> fields = new ArrayList<>();
			// Walks up to Object, so annotated fields declared in superclasses, including this
			// class, are bound too.
			for (Class c = getClass(); c != null; c = c.getSuperclass())
			{
				fields.addAll(Arrays.asList(c.getDeclaredFields()));
			}
			
			for (Field field : fields)
			{
				if (!field.isAnnotationPresent(InjectedField.class) && !field.isAnnotationPresent(Inject.class))
					continue;
				
				field.setAccessible(true);
				
				// The field is read when the container resolves the type, not at binding time. An
				// IllegalAccessException is logged and binds null.
				Binding2 binding = b.bind((Class) field.getType(), (com.google.common.base.Supplier) () ->
				{
					Object value = null;
					try 
					{
						value = field.get(this);
					}
					catch (IllegalAccessException e)
					{
						log.warn("Couldn't get value of component attribute", e);
					}
					return value;
				});
				
				String name = null;
				
				if (field.isAnnotationPresent(Named.class))
				{
					name = field.getAnnotation(Named.class).value();
				}
				
				// A missing or empty @Named value leaves the binding unnamed.
				if (!Strings.isNullOrEmpty(name))
				{
					binding.named(name);
				}
			}
		});
		
		return inj;
	}
}
