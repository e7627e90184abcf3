package de.lanteno.media.isom;

import de.lanteno.media.av.FourCC;

class PathQuery implements Query {

    final FourCC[] types;

    PathQuery(FourCC[] types) {
        this.types = types;
    }

    @Override
    public boolean apply(Box2 box) {
        // start with the leaf and go up to the root
        for (int i = types.length - 1; i >= 0; i--) {
            if (!types[i].equals(box.getType())) {
                return false;
            }
            box = box.getParent();
        }
        return true;
    }
}
