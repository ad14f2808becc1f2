// Stands in for the MCP servers (ticket and application connections) of the Peripheral: starts the served
// package @modelcontextprotocol/server-everything with streamable HTTP, bound to 127.0.0.1 only.
// usage: npm install && node start.mjs [port]   (default 3001; the MCP endpoint is http://127.0.0.1:<port>/mcp)
import net from "node:net";
const listen = net.Server.prototype.listen;
net.Server.prototype.listen = function (port, ...rest) {
  // app.listen(port, callback) binds every interface; put the loopback host in between.
  return typeof port === "number" || typeof port === "string"
    ? listen.call(this, Number(port), "127.0.0.1", ...rest.filter(a => typeof a === "function"))
    : listen.call(this, port, ...rest);
};
process.env.PORT = process.argv[2] || process.env.PORT || "3001";
process.argv.splice(2, process.argv.length, "streamableHttp");
await import("./node_modules/@modelcontextprotocol/server-everything/dist/index.js");
