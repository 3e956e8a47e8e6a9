import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.List;

/**
 * Runnable example: lists the readers, chooses the card by the idnat or resource given, reads it with
 * the PIN given (with none, the PIN dialog asks), signs a text and verifies the signature.
 * Usage: ReadCard IDNAT|RESOURCE [PIN]. It exits when done: the library's module loader keeps a thread.
 */
public class ReadCard {

	public static void main(String[] args) {
		try {
			run(args);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		List<String> resources = CryptoLibWrapper.getResources(true);
		System.out.println("Lecteurs : " + resources);
		if (resources.contains(args[0])) {
			CryptoLibWrapper.withResource(args[0]);
		} else {
			CryptoLibWrapper.withIdNat(args[0]);
		}
		CPSCard card = args.length > 1 ? CryptoLibWrapper.readCard(args[1]) : CryptoLibWrapper.readCard();
		System.out.println(card);

		byte[] text = "Texte à signer".getBytes(StandardCharsets.UTF_8);
		byte[] signature = CryptoLibWrapper.signSHA256withRSA(text);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(CryptoLibWrapper.getSignatureCertificate());
		verifier.update(text);
		System.out.println("Signature SHA256withRSA vérifiée : " + verifier.verify(signature));
	}
}
