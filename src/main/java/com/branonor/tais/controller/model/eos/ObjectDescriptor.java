/*
 * Base for descriptors that export their settings as GlobalParameter entries through reflection,
 * each under the path its subclass returns.
 */
package com.branonor.tais.controller.model.eos;

import com.branonor.tais.persistence.model.GlobalParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ObjectDescriptor {

    public abstract String getPath();

    public List<GlobalParameter> createGlobalParameters(EosDescriptor descriptor)  throws IllegalArgumentException, IllegalAccessException{
        Class thisClass = this.getClass();
        List<GlobalParameter> globalParameters = new ArrayList<>();
        // Reads only fields declared on the runtime class, not inherited ones. A field holding
        // another descriptor is expanded recursively with the same root. Any other value, null
        // included, becomes an entry named after the field. Private fields make field.get throw
        // IllegalAccessException.
        Field[] fields = thisClass.getDeclaredFields();

        for (int cont=0;cont<fields.length;cont++) {
            Field field = fields[cont];
            Object value = field.get(this);
            if (value instanceof ObjectDescriptor){
                ObjectDescriptor od = (ObjectDescriptor)value;
                globalParameters.addAll(od.createGlobalParameters(descriptor));
            } else {
                globalParameters.add(new GlobalParameter(getPath(),field.getName(),field.get(this)));
            }
        }
        return globalParameters;
    }

}
