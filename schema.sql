-- Tables read by Gabarito.main, with the columns its two queries use.
CREATE TABLE IF NOT EXISTS seletor (
    usuario VARCHAR(30) NOT NULL,
    seletor VARCHAR(30) NOT NULL,
    matricula INT NOT NULL
);

CREATE TABLE IF NOT EXISTS abcdealn (
    matricula INT NOT NULL,
    codigo_escola INT NOT NULL,
    ano INT NOT NULL,
    grau_serie INT NOT NULL,
    turno CHAR(1) NOT NULL,
    turma INT NOT NULL,
    etapa CHAR(1) NOT NULL,
    prova INT NOT NULL,
    gabarito INT NOT NULL
);

CREATE TABLE IF NOT EXISTS matrics (
    matricula INT NOT NULL,
    codigo_escola INT NOT NULL,
    ano INT NOT NULL,
    seq INT NOT NULL
);

CREATE TABLE IF NOT EXISTS alunos (
    matricula INT NOT NULL,
    nome VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS series (
    grau_serie INT NOT NULL,
    serie_longa9 VARCHAR(30) NOT NULL,
    grau_longo VARCHAR(30) NOT NULL
);

CREATE TABLE IF NOT EXISTS escolas (
    codigo_escola INT NOT NULL,
    nome_fantasia VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS abcdeprv (
    definicao INT NOT NULL,
    codigo_escola INT NOT NULL,
    ano INT NOT NULL,
    grau_serie INT NOT NULL,
    turno CHAR(1) NOT NULL,
    turma INT NOT NULL,
    etapa CHAR(1) NOT NULL,
    prova INT NOT NULL
);

CREATE TABLE IF NOT EXISTS abcdedis (
    definicao INT NOT NULL,
    coluna_inicial INT NOT NULL,
    coluna_final INT NOT NULL,
    nome_disciplina VARCHAR(60) NOT NULL,
    nao_visualizar TINYINT NOT NULL DEFAULT 0
);
