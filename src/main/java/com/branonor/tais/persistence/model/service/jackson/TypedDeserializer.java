/*
 * Reads a JSON object as an instance of a concrete subtype of the base type that a subclass fixes
 * in its generic declaration, picking the subtype from fields inside the object. Construction
 * fills a static cache of package scanners, then builds a per-instance map from uncapitalized
 * simple class names to subtypes. At read time deserialize buffers the object as a tree.
 * resolveClass then tries typeClass, then type, then the defaultTypeClass hook. The tree is
 * replayed through the codec as the chosen class.
 */
package com.branonor.tais.persistence.model.service.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

/*
 * Deserializador que resuelve la subclase concreta a partir del atributo "typeClass" (nombre completo de la clase)
 * o del atributo "type" (nombre simple de la clase con la primera letra en minúscula). Si no se resuelve ninguno se
 * usa defaultTypeClass(). El Json se lee primero como un árbol genérico y después se transforma al objeto destino,
 * por lo que se recorre dos veces.
 */
public class TypedDeserializer<T> extends StdDeserializer<T> {

    private static final long serialVersionUID = 5192618385739702899L;

    /**
     * Filled only by the constructor; when two scanned subtypes share a simple name, the one put
     * last replaces the other.
     */
    private final Map<String, Class<? extends T>> typeClassMap = new HashMap<>();

    /**
     * Shared by all instances and keyed by package, so a package already present is not scanned
     * again by later instances.
     */
    private static Map<String,Reflections> cachedReflections =  new ConcurrentHashMap<>();


    /**
     * Base type taken from the subclass's generic declaration; handledType reports it and the
     * exceptions name it as the expected type.
     */
    private Class<T> typedArgument;


    public TypedDeserializer() {
        this("com.branonor.tais");
    }

    public TypedDeserializer(String... basePackages) {
        this(null, basePackages);
    }

    /**
     * The cache must be filled first, because initTypeClassMap reads subtypes only from cached
     * scanners.
     */
    public TypedDeserializer(Class<T> type, String... basePackages) {
        super(type);
        initStaticReflectionsCache(basePackages);
        initTypeClassMap(basePackages);

    }

    private void initStaticReflectionsCache(String[] basePackages){
        for(String basePackage : basePackages) {
            if(!cachedReflections.containsKey(basePackage)){
                cachedReflections.put(basePackage,new Reflections(basePackage));
            }
        }
    }

    private void initTypeClassMap(String[] basePackages) {

        typedArgument = inferenceHandledType();

        // With no packages the map stays empty, so only typeClass or defaultTypeClass can choose a
        // class.
        if (basePackages != null && basePackages.length > 0) {


            //Recorremos los reflections.
            for(Reflections reflections : cachedReflections.values()) {
                // The loop reads every cached scanner, not only this call's packages, so a package
                // scanned for an earlier instance also contributes subtypes.
                Set<Class<? extends T>> classes = reflections.getSubTypesOf(typedArgument);

                for (Class<? extends T> clazz : classes) {
                    // A subtype named NetworkTypeModel is stored under networkTypeModel, the same
                    // form TypedSerializer writes into type.
                    typeClassMap.put(StringUtils.uncapitalize(clazz.getSimpleName()), clazz);
                }
            }

        }

    }

    private Class<T> inferenceHandledType() {

        String typeName = getClass().getGenericSuperclass().getTypeName();

        // For a subclass extending TypedDeserializer<com.x.Foo>, the text between the first '<'
        // and the last '>' is com.x.Foo.
        String className = typeName.substring(typeName.indexOf('<') + 1, typeName.lastIndexOf('>'));

        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {

        //Leemos el objeto como un árbol genérico
        JsonNode node = p.getCodec().readTree(p);

        // The tree lets the type fields be read wherever they sit in the object; treeAsTokens then
        // replays it so the codec binds it as the resolved class.
        Class<?> clazz = resolveClass(p, node, ctxt);

        //Convertimos el nodo en un JsonParser falso
        JsonParser parser = p.getCodec().treeAsTokens(node);

        //Deserializamos desde nuestro fake Parser para obtener el Objeto.
        return (T) p.getCodec().readValue(parser, clazz);
    }


    /**
     * typeClass beats type and type beats the default: for {"type":"a","typeClass":"x.B"} the
     * result is x.B whatever a maps to.
     */
    private Class<?> resolveClass(JsonParser p, JsonNode node, DeserializationContext ctxt) throws IOException {

        Optional<Class<?>> clazzOp = resolveTypeClass(p, node, ctxt);

        if (clazzOp.isPresent()) {
            return clazzOp.get();
        }

        clazzOp = resolveSimpleTypeClass(node);

        if (clazzOp.isPresent()) {
            return clazzOp.get();
        }

        clazzOp = defaultTypeClass();

        if (clazzOp.isPresent()) {
            return clazzOp.get();
        }

        // Reached only when no field matched and the hook returned empty.
        throw InvalidTypeIdException.from(p, "Type id not found",
                ctxt.constructType(typedArgument), null);
    }

    private Optional<Class<?>> resolveTypeClass(JsonParser p, JsonNode node, DeserializationContext ctxt)
            throws IOException {
        JavaType baseType = ctxt.constructType(typedArgument);

        JsonNode typeClassNode = node.get("typeClass");

        // A present but unusable typeClass throws here rather than falling through to type.
        if (typeClassNode != null) {
            String typeId = typeClassNode.textValue();

            try {
                Class<?> clazz = Class.forName(typeId);

                // Rejects a loadable class outside the base type's hierarchy, so the cast in
                // deserialize holds.
                if (!typedArgument.isAssignableFrom(clazz)) {
                    String msg = String.format("Type id '%s' is not a subtype of %s", typeId, baseType);
                    throw InvalidTypeIdException.from(p, msg, baseType, typeId);
                }

                return Optional.of(clazz);
            } catch (ClassNotFoundException e) {
                String msg = String.format("Could not resolve type id '%s' into a subtype of %s", typeId,
                        baseType);
                throw InvalidTypeIdException.from(p, msg, baseType, typeId);
            }
        }

        return Optional.empty();
    }

    private Optional<Class<?>> resolveSimpleTypeClass(JsonNode node) {
        JsonNode typeNode = node.get("type");

        if (typeNode != null) {
            String simpleTypeId = typeNode.textValue();
            // A name missing from the map, or a non-text value whose textValue is null, gives
            // empty and moves on to the default.
            return Optional.ofNullable(typeClassMap.get(simpleTypeId));
        }

        return Optional.empty();
    }

    public Class<?> handledType() {
        return typedArgument;
    }

    /**
     * Subclasses return a class here so that objects without type fields bind to it instead of
     * failing.
     */
    protected Optional<Class<?>> defaultTypeClass() {
        return Optional.empty();
    }

}
