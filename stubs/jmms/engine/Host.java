/*
 * Stand-in for the host engine: a plain start that loads the plug-ins registered under
 * META-INF/services/jmms.engine.Plugin into a Spring Boot web application and hands each one its API.
 * It does no sign-in.
 */
package jmms.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaWeb;

import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.exception.ResponseException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@SpringBootConfiguration
@EnableAutoConfiguration
@RestControllerAdvice
public class Host {

    private static final Log log = LogFactory.get(Host.class);

    public static void main(String[] args) {
        run(args);
    }

    public static ConfigurableApplicationContext run(String... args) {
        List<Class<?>> sources = new ArrayList<>();
        sources.add(Host.class);
        for(Plugin plugin : ServiceLoader.load(Plugin.class)) {
            if(plugin.isDefaultEnabled()) {
                sources.add(plugin.getClass());
            }
        }

        ConfigurableApplicationContext context = SpringApplication.run(sources.toArray(new Class<?>[0]), args);

        Binder binder = Binder.get(context.getEnvironment());
        Map<String, Object> settings = binder.bind("api.web", Bindable.mapOf(String.class, Object.class)).orElseGet(LinkedHashMap::new);
        MetaApi api = new MetaApi(binder.bind("api.base-path", String.class).orElse("/"), new MetaWeb(settings));

        context.getBeansOfType(Plugin.class).values().forEach(plugin -> plugin.postCreateApi(api, null, null));
        log.info("Web settings: " + api.getWeb().getDynaProperties());
        return context;
    }

    @ExceptionHandler(ResponseException.class)
    public ResponseEntity<String> handleResponseException(ResponseException e) {
        return ResponseEntity.status(e.getStatus()).body(e.getMessage());
    }
}
