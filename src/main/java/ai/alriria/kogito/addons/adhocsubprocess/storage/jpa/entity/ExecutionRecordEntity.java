/*
 * Stores one entry of a context's execution history as its own row. The context field points back
 * to the owning AIContextEntity and holds the foreign key, while sequenceNum records the entry's
 * position, which the parent's OrderBy uses when loading. The phase is kept as its enum name, the
 * prompt as long text, and the two data maps as JSON.
 */
package ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import org.hibernate.Length;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import java.time.Instant;
import java.util.Map;

/** Stored execution record, one row per entry of a context's history. */
@Entity
public class ExecutionRecordEntity {

    /** Generated, since every save replaces the whole history of a context. */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Owning side of the relationship, named by the parent's mappedBy; setContext must be called
     * before persisting, or no link to the context is written.
     */
    @ManyToOne
    private AIContextEntity context;

    /**
     * Position within the history; the storage test expects numbering to restart at 0 after a
     * context is saved again, leaving 0 and 1 rather than 0, 1, 0, 1.
     */
    private int sequenceNum;
    private String nodeId;
    private String nodeName;
    private Instant timestamp;
    private String phase;
    private boolean autoCompleted;

    /**
     * JPA columns default to length 255, and LONG32 lets Hibernate pick a column type large enough
     * that long prompts are not cut to that length.
     */
    @Column(length = Length.LONG32)
    private String executionPrompt;

    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> dataIn;

    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> dataOut;

    /**
     * context and sequenceNum have setters only, because they are written when mapping and not
     * read back through this class.
     */
    public void setContext(final AIContextEntity context) { this.context = context; }
    public void setSequenceNum(final int sequenceNum) { this.sequenceNum = sequenceNum; }
    public String getNodeId() { return nodeId; }
    public void setNodeId(final String nodeId) { this.nodeId = nodeId; }
    public String getNodeName() { return nodeName; }
    public void setNodeName(final String nodeName) { this.nodeName = nodeName; }
    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(final Instant timestamp) { this.timestamp = timestamp; }
    public String getPhase() { return phase; }
    public void setPhase(final String phase) { this.phase = phase; }
    public boolean isAutoCompleted() { return autoCompleted; }
    public void setAutoCompleted(final boolean autoCompleted) { this.autoCompleted = autoCompleted; }
    public String getExecutionPrompt() { return executionPrompt; }
    public void setExecutionPrompt(final String executionPrompt) { this.executionPrompt = executionPrompt; }
    public Map<String, Object> getDataIn() { return dataIn; }
    public void setDataIn(final Map<String, Object> dataIn) { this.dataIn = dataIn; }
    public Map<String, Object> getDataOut() { return dataOut; }
    public void setDataOut(final Map<String, Object> dataOut) { this.dataOut = dataOut; }
}
