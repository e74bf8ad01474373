/*
 * Spring service that looks up a SensesInterface bean by class in the application context and
 * forwards subscribe, inspect and unsubscribe calls to it. The context is held in a static field
 * that Spring fills through the setter. Any call made before that injection therefore dereferences
 * a null context and throws a NullPointerException.
 */
package com.branonor.tais.cns;

import com.branonor.tais.cns.interfaces.SensesInterface;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class Senses {

    /**
     * Static so that the static access method can reach the context without an instance of this
     * class.
     */
    private static ApplicationContext ctx;

    @Autowired
    public void setCtx(ApplicationContext ctx) {
        Senses.ctx = ctx;
    }

    public UUID subscribe(Class<? extends SensesInterface> sense, Object nerve, Callback callback){

        SensesInterface sensesInterface = ctx.getBean(sense);
        return sensesInterface.subscribe(nerve, callback);

    }

    public List<Callback> inspect(Class<? extends SensesInterface> sense){

        SensesInterface sensesInterface = ctx.getBean(sense);

        return sensesInterface.inspect();
    }

    public List<Callback> inspect(Class<? extends SensesInterface> sense, Object nerve){

        SensesInterface sensesInterface = ctx.getBean(sense);

        return sensesInterface.inspect(nerve);

    }

    public boolean unsubscribe(Class<? extends SensesInterface> sense, UUID callbackUUID){

        SensesInterface sensesInterface = ctx.getBean(sense);

        return sensesInterface.unsubscribe(callbackUUID);
    }


    /**
     * Works only after Spring has injected the context into some Senses instance.
     */
    public static <T extends SensesInterface> T access(Class<T> sense) {

        return ctx.getBean(sense);
    }

    public <T extends SensesInterface> T get(Class<T> sense){

        return ctx.getBean(sense);
    }




}
