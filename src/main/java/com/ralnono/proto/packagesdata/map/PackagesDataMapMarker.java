/*
 * Declares an empty package-private interface, so implementing it requires no methods.
 */
package com.ralnono.proto.packagesdata.map;

interface PackagesDataMapMarker {
}
