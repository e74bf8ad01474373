package com.branonor.tais.controller.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link into a task's sandbox: the file name (null for the sandbox itself), the action the path
 * serves ("read" or "download"), the agent path, and whether the entry is a file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SandboxItem {

    private String name;
    private String action;
    private String path;
    private boolean file;
}
