package de.lanteno.me.controller;

import de.lanteno.me.metadata.ShutdownService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Administration of the running engine: a shutdown request answers at once, the engine then
 * closes its context and exits.
 */
@RestController
@RequestMapping("/api/v1/admin")
public class AdminController {

    private final ShutdownService adminService;

    public AdminController(ShutdownService adminService) {
        this.adminService = adminService;
    }

    @PostMapping("/shutdown")
    public ResponseEntity<Void> shutdown() {
        this.adminService.shutdown();
        return ResponseEntity.accepted().build();
    }
}
