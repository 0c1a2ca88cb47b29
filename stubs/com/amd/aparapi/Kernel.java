// Stand-in: AMD's old package name for Aparapi's Kernel, which no registry serves.
// The same Kernel API is served today as com.aparapi:aparapi; this class only carries its old name.
package com.amd.aparapi;

public abstract class Kernel extends com.aparapi.Kernel {
}
