/*
 * Stand-in for the servers Unicrium Meet needs and that can't be had here: an Ethereum node (the
 * npm package ganache, chain id 592013 as chain.Eth signs for), the Meet contract and the PQ key
 * registry (Meet.sol and PqRegistry.sol, compiled with the npm package solc and deployed at start),
 * and the site that chain.MeetApi reads: GET /meet/contract.json, GET /meet/api/ice and
 * POST /meet/api/faucet. Run through start.sh; it prints rpc=, site=, contract= and registry=
 * lines, then "ready", and serves until stopped.
 *
 * Settings (environment): MEET_RPC_PORT (8545), MEET_SITE_PORT (8546), MEET_FAUCET_UNM (1),
 * MEET_ICE_URLS (comma-separated STUN/TURN urls, none by default).
 */
const fs = require("fs");
const http = require("http");
const path = require("path");
const ganache = require("ganache");
const solc = require("solc");

const CHAIN_ID = 592013;
const rpcPort = Number(process.env.MEET_RPC_PORT || 8545);
const sitePort = Number(process.env.MEET_SITE_PORT || 8546);
const faucetWei = BigInt(Math.round(Number(process.env.MEET_FAUCET_UNM || 1) * 1e6)) * 10n ** 12n;
const iceUrls = (process.env.MEET_ICE_URLS || "").split(",").filter((u) => u);
// A claim's signed timestamp may be this old at most.
const CLAIM_MAX_AGE_S = 600;

function compile() {
  const sources = {};
  for (const f of ["Meet.sol", "PqRegistry.sol"]) {
    sources[f] = { content: fs.readFileSync(path.join(__dirname, f), "utf8") };
  }
  const input = {
    language: "Solidity",
    sources,
    // ganache 7 runs the shanghai rules, so newer opcodes stay out.
    settings: { evmVersion: "shanghai", outputSelection: { "*": { "*": ["evm.bytecode.object"] } } },
  };
  const out = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (out.errors || []).filter((e) => e.severity === "error");
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join("\n"));
  return {
    meet: out.contracts["Meet.sol"].Meet.evm.bytecode.object,
    registry: out.contracts["PqRegistry.sol"].PqRegistry.evm.bytecode.object,
  };
}

async function main() {
  const node = ganache.server({
    chain: { chainId: CHAIN_ID },
    wallet: { totalAccounts: 1, defaultBalance: 1000000 },
    logging: { quiet: true },
  });
  await node.listen(rpcPort, "localhost");
  const eth = (method, params = []) => node.provider.request({ method, params });
  const [funder] = await eth("eth_accounts");

  async function deploy(bytecode) {
    const tx = { from: funder, data: "0x" + bytecode };
    tx.gas = await eth("eth_estimateGas", [tx]);
    const hash = await eth("eth_sendTransaction", [tx]);
    const receipt = await eth("eth_getTransactionReceipt", [hash]);
    if (!receipt || receipt.status !== "0x1") throw new Error("deploy failed: " + hash);
    return receipt.contractAddress;
  }
  const code = compile();
  const contract = await deploy(code.meet);
  const registry = await deploy(code.registry);

  // The address that made a personal_sign signature over text, found with the node's own keccak
  // (web3_sha3) and ecrecover (the precompile at address 1).
  async function signer(text, signature) {
    const msg = Buffer.from(text, "utf8");
    const prefixed = Buffer.concat([Buffer.from("\x19Ethereum Signed Message:\n" + msg.length, "utf8"), msg]);
    const hash = (await eth("web3_sha3", ["0x" + prefixed.toString("hex")])).slice(2);
    const sig = signature.replace(/^0x/, "");
    if (!/^[0-9a-fA-F]{130}$/.test(sig)) return null;
    const r = sig.slice(0, 64), s = sig.slice(64, 128);
    let v = parseInt(sig.slice(128, 130), 16);
    if (v < 27) v += 27;
    const data = "0x" + hash + v.toString(16).padStart(64, "0") + r + s;
    const out = await eth("eth_call", [{ to: "0x" + "0".repeat(39) + "1", data }, "latest"]);
    return out && out.length >= 42 ? "0x" + out.slice(-40) : null;
  }

  async function faucet(body) {
    const address = String(body.address || "");
    const message = String(body.message || "");
    if (!/^0x[0-9a-fA-F]{40}$/.test(address)) return [400, { error: "Bad address" }];
    const ts = /faucet claim - (\d+)$/.exec(message);
    if (!ts) return [400, { error: "Bad claim message" }];
    if (Math.abs(Date.now() / 1000 - Number(ts[1])) > CLAIM_MAX_AGE_S) return [400, { error: "Claim expired" }];
    const who = await signer(message, String(body.signature || ""));
    if (!who || who.toLowerCase() !== address.toLowerCase()) return [403, { error: "Signature does not match address" }];
    const txHash = await eth("eth_sendTransaction", [{ from: funder, to: address, value: "0x" + faucetWei.toString(16) }]);
    return [200, { txHash, amount: process.env.MEET_FAUCET_UNM || "1" }];
  }

  const site = http.createServer((req, res) => {
    const reply = ([status, json]) => {
      res.writeHead(status, { "Content-Type": "application/json" });
      res.end(JSON.stringify(json));
    };
    const url = req.url.split("?")[0];
    if (req.method === "GET" && url === "/meet/contract.json") {
      return reply([200, { version: 2, address: contract, pq: { registry, send: true } }]);
    }
    if (req.method === "GET" && url === "/meet/api/ice") {
      return reply([200, { iceServers: iceUrls.map((u) => ({ urls: u })) }]);
    }
    if (req.method === "POST" && url === "/meet/api/faucet") {
      let text = "";
      req.on("data", (c) => (text += c));
      req.on("end", () => {
        let body;
        try { body = JSON.parse(text); } catch (e) { return reply([400, { error: "Body is not JSON" }]); }
        faucet(body).then(reply, (e) => reply([500, { error: e.message }]));
      });
      return;
    }
    reply([404, { error: "Not found" }]);
  });
  await new Promise((ok) => site.listen(sitePort, "localhost", ok));

  console.log("rpc=http://localhost:" + rpcPort);
  console.log("site=http://localhost:" + sitePort);
  console.log("contract=" + contract);
  console.log("registry=" + registry);
  console.log("ready");
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
