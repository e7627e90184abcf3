package de.lanteno.me.resource;

import java.util.List;

/**
 * An input naming media by uri, with optional hints for folder containers (container type, CPL)
 * and the S3 access settings of remote uris.
 */
public interface FolderMediaContainerInput {

    List<String> uri();

    String containerHint();

    String cpl();

    String s3AccessKeyId();

    String s3SecretAccessKey();

    String s3SessionToken();

    String s3Region();

    String s3Endpoint();

    Boolean s3PathStyleAccess();
}
