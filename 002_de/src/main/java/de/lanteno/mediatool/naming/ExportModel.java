/*
 * Holds the state a rename preview export works with: the list of mapping results, an observable
 * running flag and the chosen RenameMode, as @ComponentField fields of a provider typed on
 * RenameSession and PreviewPanel. Each setter returns this, so configuration calls can be chained.
 * The constructor is package-private, and ExportModelFactory creates instances.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool2.ComponentField;
import de.lanteno.mediatool2.InjectingProvider;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class ExportModel extends InjectingProvider<RenameSession, PreviewPanel> {
    @ComponentField private ObservableList<MappingResult> results;
    @ComponentField private ObservableValue<Boolean> running;
    @ComponentField private RenameMode option;

    ExportModel() {
        super(RenameSession.class, PreviewPanel.class);
    }

    public ExportModel setRunning(ObservableValue<Boolean> running) {
        this.running = running;
        return this;
    }

    public ObservableList<MappingResult> getResults() {
        return results;
    }

    public ExportModel setResults(ObservableList<MappingResult> results) {
        this.results = results;
        return this;
    }

    public RenameMode getOption() {
        return option;
    }

    public ExportModel setOption(RenameMode option) {
        this.option = option;
        return this;
    }

    public ObservableValue<Boolean> getRunning() {
        return running;
    }
}
