package standin.host;

import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Init;
import javax.ejb.LocalHome;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Stand-in for the application server's JNDI naming, EJB container and container-managed
 * persistence: the initial context factory named in jndi.properties.
 * <p>
 * A lookup of <code>java:app/frmw-calc/NAME</code> (with or without <code>!interface</code>)
 * gives a new instance of the bean class of that simple name, listed in the environment property
 * <code>standin.host.beans</code>, behind a view: a generated subclass of the bean class, so
 * callers may cast it to the bean class or to its business interface. A bean with a
 * <code>@LocalHome</code> is also its own home: <code>create(..)</code> makes a new instance, runs
 * its <code>@Init</code> method and returns the view of it. Fields are injected:
 * <code>@Resource SessionContext</code> (its caller is the user of ECSessionContext),
 * <code>@EJB</code> (a view of a new bean of the field's type) and
 * <code>@PersistenceContext</code> (the entity manager of the current call).
 * <p>
 * Every business call runs in a transaction of its own, on one connection to the database of
 * <code>calc.db.url</code>: JDBC work through <code>ConnectionFactory</code> (see
 * {@link #connection()}) and the entity manager (Hibernate, unit frmw-core) share it. It is
 * committed when the call returns or throws a checked exception, and rolled back after
 * <code>setRollbackOnly</code> or on an unchecked exception, which reaches the caller as an
 * <code>EJBException</code>.
 */
public class Container implements InitialContextFactory {

	private static final Logger log = Logger.getLogger(Container.class);

	/** The application's JNDI prefix of the beans. */
	private static final String APP = "java:app/frmw-calc/";

	/** Transactions of the business calls running on this thread, innermost first. */
	private static final ThreadLocal<Deque<Tx>> calls = ThreadLocal.withInitial(ArrayDeque::new);

	/** View classes by bean class. */
	private static final Map<Class<?>, Class<?>> views = Collections.synchronizedMap(new HashMap<>());

	private static EntityManagerFactory factory;
	private static String factoryUrl;

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		String[] beans = String.valueOf(environment.get("standin.host.beans")).split("\\s*,\\s*");
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("lookup"))
						throw new OperationNotSupportedException(method.getName());
					String name = String.valueOf(args[0]);
					if (name.startsWith(APP))
						for (String className : beans)
							if (className.endsWith("." + name.substring(APP.length()).replaceFirst("!.*", ""))) {
								Class<?> beanClass = Class.forName(className);
								return view(beanClass, newBean(beanClass));
							}
					throw new NameNotFoundException(name);
				});
	}

	/**
	 * The connection of the innermost business call on this thread, or null outside business
	 * calls. Closing it does nothing: the container commits or rolls back and closes it when the
	 * call ends.
	 */
	public static Connection connection() throws SQLException {
		Tx tx = calls.get().peek();
		if (tx == null)
			return null;
		Connection conn = tx.connection();
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("close"))
						return null;
					return invoke(method, conn, args);
				});
	}

	/**
	 * A new instance of the bean class with its fields injected.
	 */
	private static Object newBean(Class<?> beanClass) throws ReflectiveOperationException {
		Object bean = beanClass.getDeclaredConstructor().newInstance();
		for (Class<?> c = beanClass; c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Object value = null;
				if (field.isAnnotationPresent(Resource.class) && field.getType() == SessionContext.class)
					value = Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
							new Class<?>[] { SessionContext.class }, Container::sessionContext);
				else if (field.isAnnotationPresent(PersistenceContext.class))
					value = Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
							new Class<?>[] { EntityManager.class },
							(proxy, method, args) -> invoke(method, current().entityManager(), args));
				else if (field.isAnnotationPresent(EJB.class))
					value = view(field.getType(), newBean(field.getType()));
				if (value != null) {
					field.setAccessible(true);
					field.set(bean, value);
				}
			}
		}
		return bean;
	}

	private static Object sessionContext(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getCallerPrincipal":
			String user = ECSessionContext.getUserId();
			return (Principal) () -> user;
		case "setRollbackOnly":
			current().rollbackOnly = true;
			return null;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

	/**
	 * The view of a bean: an instance of a generated subclass of the bean class (implementing its
	 * local home, if any) whose public methods run as business calls on the bean.
	 */
	private static Object view(Class<?> beanClass, Object bean) throws ReflectiveOperationException {
		LocalHome home = beanClass.getAnnotation(LocalHome.class);
		Class<?> viewClass = views.computeIfAbsent(beanClass, c -> {
			DynamicType.Builder<?> builder = new ByteBuddy().subclass(c);
			if (home != null)
				builder = builder.implement(home.value());
			return builder.defineField("handler", InvocationHandler.class, Visibility.PUBLIC)
					.method(ElementMatchers.isPublic().and(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))))
					.intercept(InvocationHandlerAdapter.toField("handler")).make()
					.load(c.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
		});
		Object view = viewClass.getDeclaredConstructor().newInstance();
		InvocationHandler handler = (proxy, method, args) -> {
			if (home != null && method.getDeclaringClass().isAssignableFrom(home.value())
					&& !method.getDeclaringClass().isAssignableFrom(beanClass)) {
				// home create: a new bean, initialised by its @Init method
				Object created = newBean(beanClass);
				for (Method init : beanClass.getMethods())
					if (init.isAnnotationPresent(Init.class))
						call(created, init, args);
				return view(beanClass, created);
			}
			return call(bean, method, args);
		};
		viewClass.getField("handler").set(view, handler);
		return view;
	}

	/**
	 * Runs one business call in a transaction of its own.
	 */
	private static Object call(Object bean, Method method, Object[] args) throws Throwable {
		Tx tx = new Tx();
		calls.get().push(tx);
		try {
			Object result;
			try {
				result = method.invoke(bean, args);
			}
			catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				boolean system = cause instanceof RuntimeException || cause instanceof Error;
				tx.end(!system && !tx.rollbackOnly);
				if (system && !(cause instanceof EJBException) && cause instanceof Exception)
					throw new EJBException((Exception) cause);
				throw cause;
			}
			tx.end(!tx.rollbackOnly);
			return result;
		}
		finally {
			calls.get().pop();
		}
	}

	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Tx current() {
		Tx tx = calls.get().peek();
		if (tx == null)
			throw new IllegalStateException("No business call in progress");
		return tx;
	}

	private static String url() {
		return System.getProperty("calc.db.url", ConnectionFactory.DEFAULT_URL);
	}

	/**
	 * The factory of unit frmw-core for the database of calc.db.url, made again when the URL
	 * changes.
	 */
	private static synchronized EntityManagerFactory factory() {
		if (factory == null || !url().equals(factoryUrl)) {
			if (factory != null)
				factory.close();
			factoryUrl = url();
			if (System.getProperty("org.jboss.logging.provider") == null)
				System.setProperty("org.jboss.logging.provider", "log4j");
			factory = Persistence.createEntityManagerFactory("frmw-core",
					Collections.singletonMap("javax.persistence.jdbc.url", factoryUrl));
		}
		return factory;
	}

	/**
	 * The transaction of one business call: a connection opened on first use, and an entity
	 * manager over it made on first use.
	 */
	private static class Tx {
		boolean rollbackOnly;
		private Connection conn;
		private EntityManager entityManager;

		Connection connection() throws SQLException {
			if (conn == null) {
				conn = DriverManager.getConnection(url());
				conn.setAutoCommit(false);
			}
			return conn;
		}

		EntityManager entityManager() throws SQLException {
			if (entityManager == null) {
				entityManager = factory().unwrap(SessionFactory.class).withOptions().connection(connection())
						.openSession();
				entityManager.getTransaction().begin();
			}
			return entityManager;
		}

		void end(boolean commit) throws SQLException {
			log.debug(commit ? "Commit" : "Roll back");
			try {
				if (entityManager != null) {
					if (commit)
						entityManager.getTransaction().commit();
					else
						entityManager.getTransaction().rollback();
					entityManager.close();
				}
				else if (conn != null) {
					if (commit)
						conn.commit();
					else
						conn.rollback();
				}
			}
			finally {
				if (conn != null)
					conn.close();
			}
		}
	}
}
