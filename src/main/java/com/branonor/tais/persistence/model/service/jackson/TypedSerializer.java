/*
 * Writes a value as a JSON object whose first field, type, holds the runtime class's simple name
 * with a lowercase first letter, the key TypedDeserializer looks up. serialize builds a plain bean
 * serializer for the runtime class through BeanSerializerFactory and wraps it in
 * SimpleTypeBeanSerializer, which adds that field before the ordinary properties.
 * serializeWithType skips the wrapper and lets the supplied TypeSerializer handle type
 * information. The handled type comes from the constructor argument or, when that is null, from
 * the subclass's generic declaration.
 */
package com.branonor.tais.persistence.model.service.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.impl.BeanAsArraySerializer;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class TypedSerializer<T> extends StdSerializer<T> {

    private static final long serialVersionUID = 7426266893810771756L;

    protected final Class<T> handledType;

    public TypedSerializer() {
        this(null);
    }

    public TypedSerializer(Class<T> type) {
        super(type);
        // With a null argument the class is inferred: a subclass of TypedSerializer<com.x.Foo>
        // yields com.x.Foo, or null when that name cannot be loaded.
        this.handledType = type == null ? inferenceHandledType() : super._handledType;
    }

    private Class<T> inferenceHandledType() {

        String typeName = getClass().getGenericSuperclass().getTypeName();

        //Extraemos el valor del generic del typeName
        String className = typeName.substring(typeName.indexOf('<') + 1, typeName.lastIndexOf('>'));

        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The serializer is looked up for the runtime class, not the declared type, so a subtype's
        // own properties are written too.
        JavaType type = provider.getConfig().constructType(value.getClass());
        BeanDescription beanDesc = provider.getConfig().introspect(type);
        JsonSerializer<Object> serializer = BeanSerializerFactory.instance.findBeanSerializer(provider, type,beanDesc);
        // Only bean serializers can be wrapped; any other serializer is used as is and writes no
        // type field.
        if (serializer instanceof BeanSerializerBase) {
        	new SimpleTypeBeanSerializer((BeanSerializerBase) serializer).serialize(value, gen, provider);
        } else {
        	serializer.serialize(value,gen,provider);
        }
    }

    @Override
    public void serializeWithType(T value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer)
            throws IOException {
        // Built with createSerializer and not wrapped, so no type field is added here; the
        // TypeSerializer decides how the type id appears.
        JsonSerializer<Object> serializer =
                BeanSerializerFactory.instance.createSerializer(serializers,
                        serializers.getConfig().constructType(value.getClass()));
        serializer.serializeWithType(value, gen, serializers, typeSer);
    }

    public Class<T> handledType() {
        return handledType;
    }

    /**
     * Reuses the wrapped serializer's configured properties and changes only how the enclosing
     * object is written.
     */
    class SimpleTypeBeanSerializer extends BeanSerializerBase {

        private static final long serialVersionUID = 4780992547321382278L;

        SimpleTypeBeanSerializer(BeanSerializerBase source) {
            super(source);
        }

        /**
         * These copy constructors let each with-method below return this subclass, so reconfigured
         * copies still write the type field.
         */
        SimpleTypeBeanSerializer(BeanSerializerBase src, Set<String> toIgnore) {
            super(src, toIgnore);
        }

        SimpleTypeBeanSerializer(BeanSerializerBase src, ObjectIdWriter objectIdWriter, Object filterId) {
            super(src, objectIdWriter, filterId);
        }

        public BeanSerializerBase withObjectIdWriter(ObjectIdWriter objectIdWriter) {
            return new SimpleTypeBeanSerializer(this, objectIdWriter, _propertyFilterId);
        }

        protected BeanSerializerBase withIgnorals(Set<String> toIgnore) {
            return new SimpleTypeBeanSerializer(this, toIgnore);
        }

        protected BeanSerializerBase asArraySerializer() {
            // Switches to array form only when no object id writer, any-getter or filter id is
            // set; otherwise it stays in object form.
            if ((_objectIdWriter == null) && (_anyGetterWriter == null) && (_propertyFilterId == null)) {
                return new BeanAsArraySerializer(this);
            }
            return this;
        }

        @Override
        public BeanSerializerBase withFilterId(Object filterId) {
            return new SimpleTypeBeanSerializer(this, _objectIdWriter, filterId);
        }

        @Override
        public void serialize(Object bean, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartObject();

            // Written before the properties and uncapitalized exactly as TypedDeserializer keys
            // its map.
            jgen.writeStringField("type", StringUtils.uncapitalize(bean.getClass().getSimpleName()));

            serializeFields(bean, jgen, provider);

            jgen.writeEndObject();
        }
    }
}
