// Stand-in for the LimboAPI plugin's instance (id "limboapi"): VConnect loads LimboAPI's login
// event through its class loader.
package standin;

final class LimboApi {
}
