package com.torvolia.myesb.updater.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.torvolia.myesb.updater.pojo package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torvolia.myesb.updater.pojo
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Versioning }
     * 
     */
    public Versioning createVersioning() {
        // A JAXBContext built from this package name finds this registry class. Every type
        // returned here is known to that context, and types reachable through their fields are
        // added from there. Each method only calls the public no-arg constructor, which JAXB also
        // needs in order to build instances while unmarshalling.
        return new Versioning();
    }

    /**
     * Create an instance of {@link Manifest }
     * 
     */
    public Manifest createManifest() {
        // Manifest and Versioning are both root elements in the same context, so one unmarshaller
        // reads either kind of file, and the top element's name decides which class comes back.
        // The result is typed Object and has to be cast.
        return new Manifest();
    }

    /**
     * Create an instance of {@link Manifest.Scripts }
     * 
     */
    public Manifest.Scripts createManifestScripts() {
        // Instances made here start with every reference field null, every list uncreated until
        // its getter is first called, and Meta's restart false.
        return new Manifest.Scripts();
    }

    /**
     * Create an instance of {@link Manifest.Scripts.JavaRunner }
     * 
     */
    public Manifest.Scripts.JavaRunner createManifestScriptsJavaRunner() {
        return new Manifest.Scripts.JavaRunner();
    }

    /**
     * Create an instance of {@link Manifest.Scripts.JavaRunner.Params }
     * 
     */
    public Manifest.Scripts.JavaRunner.Params createManifestScriptsJavaRunnerParams() {
        return new Manifest.Scripts.JavaRunner.Params();
    }

    /**
     * Create an instance of {@link Manifest.Properties }
     * 
     */
    public Manifest.Properties createManifestProperties() {
        return new Manifest.Properties();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files }
     * 
     */
    public Manifest.Properties.Files createManifestPropertiesFiles() {
        return new Manifest.Properties.Files();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files.File }
     * 
     */
    public Manifest.Properties.Files.File createManifestPropertiesFilesFile() {
        return new Manifest.Properties.Files.File();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files.File.Deletes }
     * 
     */
    public Manifest.Properties.Files.File.Deletes createManifestPropertiesFilesFileDeletes() {
        return new Manifest.Properties.Files.File.Deletes();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files.File.Updates }
     * 
     */
    public Manifest.Properties.Files.File.Updates createManifestPropertiesFilesFileUpdates() {
        return new Manifest.Properties.Files.File.Updates();
    }

    /**
     * Create an instance of {@link Manifest.Files }
     * 
     */
    public Manifest.Files createManifestFiles() {
        return new Manifest.Files();
    }

    /**
     * Create an instance of {@link Manifest.Files.Deletes }
     * 
     */
    public Manifest.Files.Deletes createManifestFilesDeletes() {
        return new Manifest.Files.Deletes();
    }

    /**
     * Create an instance of {@link Manifest.Files.Moves }
     * 
     */
    public Manifest.Files.Moves createManifestFilesMoves() {
        return new Manifest.Files.Moves();
    }

    /**
     * Create an instance of {@link Manifest.Files.Updates }
     * 
     */
    public Manifest.Files.Updates createManifestFilesUpdates() {
        return new Manifest.Files.Updates();
    }

    /**
     * Create an instance of {@link Versioning.History }
     * 
     */
    public Versioning.History createVersioningHistory() {
        return new Versioning.History();
    }

    /**
     * Create an instance of {@link Versioning.CurrentVersion }
     * 
     */
    public Versioning.CurrentVersion createVersioningCurrentVersion() {
        return new Versioning.CurrentVersion();
    }

    /**
     * Create an instance of {@link Manifest.Meta }
     * 
     */
    public Manifest.Meta createManifestMeta() {
        return new Manifest.Meta();
    }

    /**
     * Create an instance of {@link Manifest.Scripts.Script }
     * 
     */
    public Manifest.Scripts.Script createManifestScriptsScript() {
        return new Manifest.Scripts.Script();
    }

    /**
     * Create an instance of {@link Manifest.Scripts.JavaRunner.Params.Param }
     * 
     */
    public Manifest.Scripts.JavaRunner.Params.Param createManifestScriptsJavaRunnerParamsParam() {
        return new Manifest.Scripts.JavaRunner.Params.Param();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files.File.Deletes.Delete }
     * 
     */
    public Manifest.Properties.Files.File.Deletes.Delete createManifestPropertiesFilesFileDeletesDelete() {
        return new Manifest.Properties.Files.File.Deletes.Delete();
    }

    /**
     * Create an instance of {@link Manifest.Properties.Files.File.Updates.Update }
     * 
     */
    public Manifest.Properties.Files.File.Updates.Update createManifestPropertiesFilesFileUpdatesUpdate() {
        return new Manifest.Properties.Files.File.Updates.Update();
    }

    /**
     * Create an instance of {@link Manifest.Files.Deletes.Delete }
     * 
     */
    public Manifest.Files.Deletes.Delete createManifestFilesDeletesDelete() {
        return new Manifest.Files.Deletes.Delete();
    }

    /**
     * Create an instance of {@link Manifest.Files.Moves.Move }
     * 
     */
    public Manifest.Files.Moves.Move createManifestFilesMovesMove() {
        return new Manifest.Files.Moves.Move();
    }

    /**
     * Create an instance of {@link Manifest.Files.Updates.Update }
     * 
     */
    public Manifest.Files.Updates.Update createManifestFilesUpdatesUpdate() {
        return new Manifest.Files.Updates.Update();
    }

    /**
     * Create an instance of {@link Versioning.History.PreviousUpdate }
     * 
     */
    public Versioning.History.PreviousUpdate createVersioningHistoryPreviousUpdate() {
        return new Versioning.History.PreviousUpdate();
    }

}
