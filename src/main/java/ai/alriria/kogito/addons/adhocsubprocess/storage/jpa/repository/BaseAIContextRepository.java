/*
 * Implements the AIContextRepository contract on a JPA EntityManager supplied by a subclass,
 * storing each context as an AIContextEntity keyed by its process instance id. Reads turn entities
 * into domain objects through AIContextMapper. save first loads any stored row so the mapper
 * overwrites it in place. No transaction is begun or committed in this class.
 */
package ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.repository;

import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing;
import ai.alriria.kogito.addons.adhocsubprocess.spi.AIContextRepository;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity.AIContextEntity;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.mapper.AIContextMapper;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * JPA repository for {@link AIContextEntity}.
 */
public abstract class BaseAIContextRepository implements AIContextRepository {

    /**
     * Called afresh by every operation; subclasses decide where the EntityManager comes from.
     */
    protected abstract EntityManager entityManager();

    @Override
    public AIProcessing.AIContext find(final String processInstanceId) {
        final AIContextEntity entity = entityManager().find(AIContextEntity.class, processInstanceId);
        // Returns null when no row has this id.
        return entity != null ? AIContextMapper.toDomain(entity) : null;
    }

    @Override
    public void save(final AIProcessing.AIContext context) {
        final EntityManager em = entityManager();
        // Loading first lets toEntity overwrite the stored instance; persist is used only when no
        // row exists yet, and merge otherwise.
        final AIContextEntity existing = em.find(AIContextEntity.class, context.getProcessInstanceId());
        final AIContextEntity entity = AIContextMapper.toEntity(context, existing);
        if (existing == null) {
            em.persist(entity);
        } else {
            em.merge(entity);
        }
    }

    @Override
    public void remove(final String processInstanceId) {
        final EntityManager em = entityManager();
        // Removing an unknown id does nothing.
        final AIContextEntity entity = em.find(AIContextEntity.class, processInstanceId);
        if (entity != null) {
            em.remove(entity);
        }
    }

    @Override
    public List<AIProcessing.AIContext> findRecent(final int limit) {
        // A zero or negative limit returns an empty list without running a query.
        if (limit <= 0) {
            return List.of();
        }
        // Newest first by createdAt, capped at limit, e.g. a limit of 5 with 12 rows yields the 5
        // newest.
        final List<AIContextEntity> rows = entityManager()
                .createQuery("SELECT c FROM AIContextEntity c ORDER BY c.createdAt DESC",
                        AIContextEntity.class)
                .setMaxResults(limit)
                .getResultList();
        final List<AIProcessing.AIContext> out = new ArrayList<>(rows.size());
        for (AIContextEntity e : rows) {
            out.add(AIContextMapper.toDomain(e));
        }
        return out;
    }
}
