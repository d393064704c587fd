/*
 * Defines storage for AI contexts keyed by process instance id: look up one context, save, remove,
 * and list recent contexts up to a limit.
 */
package ai.alriria.kogito.addons.adhocsubprocess.spi;

import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing;

import java.util.List;

/** Storage of the AI contexts, one per process instance. */
public interface AIContextRepository {

    AIProcessing.AIContext find(String processInstanceId);

    void save(AIProcessing.AIContext context);

    void remove(String processInstanceId);

    List<AIProcessing.AIContext> findRecent(int limit);
}
