/*
 * Test helper: the desktop stand-in from stubs/, started on loopback in a fresh root folder for
 * one test and stopped after it.
 */
package com.tordavia.mobile;

import com.tordavia.desktop.DesktopStandIn;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;

final class DesktopRule extends ExternalResource {
    File root;
    DesktopStandIn desktop;

    @Override
    protected void before() throws Throwable {
        root = Files.createTempDirectory("desktop-").toFile();
        desktop = new DesktopStandIn(root, "127.0.0.1");
        desktop.start();
    }

    @Override
    protected void after() {
        desktop.stop();
    }
}
