/*
 * Holds one SPARQL result row together with a WikiRestResult, so both travel as a single
 * Serializable value. Either part can be swapped afterwards through its setter, and nothing here
 * checks for null.
 */
package mobi.meldatix.Model;

import java.io.Serializable;

import mobi.meldatix.Model.WikiData.Object.Binding;
import mobi.meldatix.Model.WikiRest.Object.WikiRestResult;

public class ModelObject implements Serializable {
    private Binding binding;
    private WikiRestResult wikiRestResult;

    public ModelObject(Binding binding, WikiRestResult wikiRestResult) {
        this.binding = binding;
        this.wikiRestResult = wikiRestResult;
    }

    public Binding getBinding() {
        return binding;
    }

    public void setBinding(Binding binding) {
        this.binding = binding;
    }

    public WikiRestResult getWikiRestResult() {
        return wikiRestResult;
    }

    public void setWikiRestResult(WikiRestResult wikiRestResult) {
        this.wikiRestResult = wikiRestResult;
    }
}
