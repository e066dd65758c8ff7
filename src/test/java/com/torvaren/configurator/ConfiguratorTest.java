package com.torvaren.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvaren.configurator.context.SingleSessionContext;

import java.io.File;
import java.util.Collection;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.Value;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The object model built from the program's mappings on a Derby database of its own.
 */
public class ConfiguratorTest {

	private static Session session;
	private static TypeFactory factory;

	@BeforeClass
	public static void build() {
		File home = new File("target/configurator-test");
		delete(home);
		System.setProperty("derby.system.home", home.getAbsolutePath());
		session = new SingleSessionContext().createSession(null, null);
		factory = TypeFactory.newInstance();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	@SuppressWarnings("unchecked")
	private static void set(Instance in, String path, Object value) {
		((Value<Object>) in.getValue(in.getType().getAttribute(path))).set(value);
	}

	private static Object get(Instance in, String path) {
		return in.getValue(in.getType().getAttribute(path)).get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void storesFindsAndDeletesInstances() {
		PredictableType user = (PredictableType) factory.getType("User");
		Transaction tx = session.beginTransaction();
		Instance in = user.newInstance();
		set(in, "nick", "tester");
		set(in, "password", "secret");
		in.store();
		tx.commit();
		Long id = in.id();
		session.clear();

		tx = session.beginTransaction();
		Instance back = user.getInstance(id);
		assertEquals("tester", get(back, "nick"));
		Instance example = user.newInstance();
		set(example, "nick", "tester");
		set(example, "password", "secret");
		Collection<Instance> found = user.filterByExample(example).getInstances();
		assertEquals(1, found.size());
		assertEquals(id, found.iterator().next().id());
		set(example, "password", "wrong");
		assertTrue(user.filterByExample(example).getInstances().isEmpty());

		// a collection keeps its elements through a reload, and losing one deletes it
		Type log = factory.getType("UpdatesLog");
		Instance update = log.newInstance();
		set(update, "name", "u1");
		for (int i = 0; i < 2; i++) {
			Instance t = factory.getType("TransactionsLog").newInstance();
			set(t, "transactionId", "t" + i);
			((Collection<Instance>) get(update, "transactions")).add(t);
		}
		update.store();
		tx.commit();
		session.clear();

		tx = session.beginTransaction();
		update = log.getInstance(update.id());
		Collection<Instance> transactions = (Collection<Instance>) get(update, "transactions");
		assertEquals(2, transactions.size());
		assertEquals(update, get(transactions.iterator().next(), "updateID"));
		transactions.remove(transactions.iterator().next());
		user.getInstance(id).delete();
		tx.commit();
		session.clear();

		assertNull(user.getInstance(id));
		assertEquals(1, ((Collection<Instance>) get(log.getInstance(update.id()), "transactions")).size());
	}
}
