// Stands in for the product's MongoDB server: mongo-java-server with its in-memory backend.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** Runs an in-memory MongoDB on 127.0.0.1. */
public final class MongoStandIn {

	private MongoStandIn() {}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}
}
