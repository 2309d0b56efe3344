// Stands in for the product's MongoDB server: mongo-java-server with its in-memory backend.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** Runs an in-memory MongoDB on 127.0.0.1. Usage: MongoStandIn [port] (default 27017). */
public final class MongoStandIn {

	private MongoStandIn() {}

	public static MongoServer start(int port) {
		return start("127.0.0.1", port);
	}

	public static MongoServer start(String host, int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(host, port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start(port);
		System.out.println("MongoDB stand-in on mongodb://127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
