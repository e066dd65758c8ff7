-- A TD declaration whose wares present guarantee documents (mode 07035), one of them twice
insert into Instance (id, type) values (707110001, 3516);
insert into TDDeclaration (id, outNumber, declarationDate) values (707110001, 'GUARANTEES', '2001-01-01');
insert into TDWare (id, type, declaration, wareIndex, sortIndex) values (707110011, 3601, 707110001, 1, 1);
insert into TDWare (id, type, declaration, wareIndex, sortIndex) values (707110012, 3601, 707110001, 2, 2);
insert into TDPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707110021, 707110011, 1, '07035', 'G-1', '2024-03-01');
insert into TDPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707110022, 707110011, 2, '04021', 'INV-9', '2024-03-01');
insert into TDPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707110023, 707110012, 1, '07035', 'G-1', '2024-03-01');
insert into TDPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707110024, 707110012, 2, '07035', 'G-2', '2024-03-02');
