package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

import de.lanteno.media.isom.boxes.Unknown;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BoxRegistry {

    private Map<FourCC, Class<? extends Box2>> types = new HashMap<>();
    
    public void register(Class<? extends Box2> type) {
        types.put(readTypeField(type), type);
    }

    public void register(FourCC type, Class<? extends Box2> boxType) {
        types.put(type, boxType);
    }
    
    private FourCC readTypeField(Class<? extends Box2> clazz) {
      Field typeField = null;
      try {
          // discover type field
          typeField = clazz.getField("TYPE");
      } catch (NoSuchFieldException e) {
          throw new IllegalArgumentException(clazz.getName() + " does not declare a TYPE field");
      }
      // check the type field
      if (!typeField.getType().isAssignableFrom(FourCC.class)) {
          throw new IllegalArgumentException(clazz.getName() + " does not declare a TYPE field of type BoxType");
      }
      try {
          // read type field value
          return (FourCC) typeField.get(clazz);
      } catch (IllegalAccessException e) {
          throw new AssertionError();
      }
    }

    private Class<? extends Box2> lookup(FourCC type, Map<FourCC, Class<? extends Box2>> types) {
        synchronized (types) {
            // A box class whose own initialisation started Box2's had no TYPE yet when Box2's
            // registry named it (a writer that creates an ftyp first); it is filed under its type now.
            Class<? extends Box2> early = types.remove(null);
            if (early != null) {
                types.put(readTypeField(early), early);
            }
        }
        Class<? extends Box2> boxClass = types.get(type);
        if (boxClass == null) {
            return null;
        }
        return boxClass;
    }

    /**
     * Construct Java type for the specified resolved BoxType.
     */
    @SuppressWarnings("unchecked")
    public <T extends Box2> T create(MovieFile file, FourCC type) {
        Class<? extends Box2> boxClass = lookup(type, types);
        try {
            // try construct object
            if (boxClass == null) {
                return (T) new Unknown(file, type);
            }
            Constructor<?>[] allConstructors = boxClass.getConstructors();
            int found = -1;
            Object[] boundedArgs = null;
            for (int i = 0; i < allConstructors.length; i++) {
                Constructor<?> c = allConstructors[i];
                // make sure it is a constructor we are able to invoke
                Class<?>[] argumentTypes = c.getParameterTypes();
                if (argumentTypes.length == 1
                        && MovieFile.class.isAssignableFrom(argumentTypes[0])) {
                    found = i;
                    boundedArgs = new Object[] { file };
                } else if (argumentTypes.length == 2
                        && MovieFile.class.isAssignableFrom(argumentTypes[0])
                        && FourCC.class.isAssignableFrom(argumentTypes[1])) {
                    found = i;
                    boundedArgs = new Object[] { file, type };
                    // we favor the constructor with all arguments
                    break;
                }
            }
            if (found != -1) {
                // construct value with discovered argument values
                return (T) allConstructors[found].newInstance(boundedArgs);
            } else {
                throw new IllegalArgumentException("no matching constructor found for "
                        + boxClass.getName());
            }
        } catch (Exception e) {
            throw new RuntimeException("failed creating builder from " + boxClass.getName(), e);
        }
    }
}
