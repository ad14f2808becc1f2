package josf.storage.workspace;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Bijhouden welke Getting Started items de gebruiker heeft afgerond of overgeslagen.
 */
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class GettingStartedModel {

    /**
     * Both lists start empty rather than null in a newly constructed model.
     */
    private List<String> done = new ArrayList<>();
    private List<String> skipped = new ArrayList<>();

}
