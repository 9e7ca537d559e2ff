// A plain stand-in for the host (Artifactory), not part of the module: starts the module as the host does.
package org.artifactory.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.build.acl.bridge.BuildBridgeFromArtifactory;
import com.jalrenor.build.config.BuildServiceBeansConfig;
import com.jalrenor.build.resource.BuildPublicResource;
import com.jalrenor.build.resource.internal.ArtifactBuildsUiResource;
import com.jalrenor.build.resource.internal.BuildCleanupResource;
import com.jalrenor.build.resource.internal.BuildUiResource;

import jakarta.servlet.DispatcherType;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.EnumSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Does the host's part: a database, the module's Spring context around the host stand-in, and an HTTP server
 * serving the module's public API under {@code /artifactory/api/}, its UI API under {@code /artifactory/ui/}, and
 * the host's plain repository paths under {@code /artifactory/}.
 * <p>
 * Settings (given to the constructor, else system properties): {@code server.port} (8081), {@code db.url}
 * ({@code jdbc:postgresql://localhost:5432/test}), {@code db.user} ({@code postgres}), {@code db.password} (empty),
 * {@code host.settings} ({@code classpath:host-settings.properties}).
 */
@Slf4j
public class ArtifactoryStandInMain {
    /** Jersey warns that resources registered as instances are no providers, although it serves them. */
    private static final Logger JERSEY_PROVIDERS_LOG =
            Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    private final Properties settings;
    private AnnotationConfigApplicationContext context;
    private Server server;

    public ArtifactoryStandInMain() {
        this(new Properties());
    }

    public ArtifactoryStandInMain(@NonNull Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        ArtifactoryStandInMain main = new ArtifactoryStandInMain();
        main.start(Integer.parseInt(main.setting("server.port", "8081")));
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
        main.server.join();
    }

    /**
     * @param port the port to listen on; 0 for a free one
     * @return the port it listens on
     */
    public int start(int port) throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(setting("db.url", "jdbc:postgresql://localhost:5432/test"));
        dataSource.setUser(setting("db.user", "postgres"));
        dataSource.setPassword(setting("db.password", ""));
        new ResourceDatabasePopulator(new ClassPathResource("host-schema.sql"),
                new ClassPathResource("builds-schema.sql")).execute(dataSource);
        StandInSettings hostSettings = StandInSettings.load(setting("host.settings",
                "classpath:host-settings.properties"));
        ArtifactoryStandIn standIn = new ArtifactoryStandIn(dataSource, hostSettings);

        context = new AnnotationConfigApplicationContext();
        context.registerBean(DataSource.class, () -> dataSource);
        context.registerBean(ArtifactoryStandIn.class, () -> standIn);
        context.register(TransactionConfig.class, BuildServiceBeansConfig.class);
        context.refresh();
        context.getBean(BuildBridgeFromArtifactory.class).init();

        ServletContextHandler handler = new ServletContextHandler("/artifactory");
        handler.addFilter(new FilterHolder(new StandInAuthFilter(standIn.getSecurity())), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new ServletContainer(resources(BuildPublicResource.class))), "/api/*");
        handler.addServlet(new ServletHolder(new ServletContainer(resources(BuildUiResource.class,
                ArtifactBuildsUiResource.class, BuildCleanupResource.class))), "/ui/*");
        handler.addServlet(new ServletHolder(new StandInDeployServlet(standIn)), "/*");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        log.info("Serving on http://localhost:{}/artifactory", connector.getLocalPort());
        return connector.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("Could not stop the HTTP server", e);
        }
        if (context != null) {
            context.close();
        }
    }

    /**
     * @return the bean of the running context, as the host reaches the module (e.g. its {@code BuildFacade})
     */
    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    private String setting(String key, String defaultValue) {
        return settings.getProperty(key, System.getProperty(key, defaultValue));
    }

    private ResourceConfig resources(Class<?>... resourceTypes) {
        JERSEY_PROVIDERS_LOG.setLevel(Level.SEVERE);
        ResourceConfig config = new ResourceConfig()
                .register(JacksonFeature.class)
                .register(new MapperResolver())
                .register(RolesAllowedDynamicFeature.class)
                .register(new ErrorMapper());
        for (Class<?> type : resourceTypes) {
            config.registerInstances(context.getBean(type));
        }
        return config;
    }

    /**
     * Transactions for the module's {@code @Transactional} methods, on the one database.
     */
    @Configuration
    @EnableTransactionManagement
    public static class TransactionConfig {
        @Bean
        public PlatformTransactionManager transactionManager(DataSource dataSource) {
            return new DataSourceTransactionManager(dataSource);
        }
    }

    /**
     * The JSON mapper of the web layer: unknown request fields are ignored.
     */
    public static class MapperResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper mapper = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }

    /**
     * Answers HTTP errors with their own response, a caller's mistake ({@code IllegalArgumentException}) with 400,
     * and any other failure with 500, each with its message.
     */
    public static class ErrorMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            if (exception instanceof WebApplicationException webException) {
                return webException.getResponse();
            }
            Response.Status status = Response.Status.BAD_REQUEST;
            if (!(exception instanceof IllegalArgumentException)) {
                log.error("Request failed", exception);
                status = Response.Status.INTERNAL_SERVER_ERROR;
            }
            // The error body here is the bare message as plain text; Artifactory answers REST
            // errors with a JSON body listing each error's status and message.
            return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity(String.valueOf(exception.getMessage())).build();
        }
    }
}
